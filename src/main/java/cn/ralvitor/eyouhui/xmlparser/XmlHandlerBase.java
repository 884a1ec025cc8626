package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;

import cn.ralvitor.eyouhui.bean.BaseBean;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Common base for the SAX handlers. It ignores the Context and redeclares the SAX callbacks
 * abstract, so every subclass must implement them instead of inheriting DefaultHandler's empty
 * ones.
 */
public abstract class XmlHandlerBase extends DefaultHandler implements
		XmlParserFactory {

	public XmlHandlerBase(Context c) {

	}

	@Override
	public abstract boolean storeDataBean(BaseBean dataObject);

	@Override
	public abstract BaseBean getResult();

	/**
	 * 外部实体一律解析为空内容，不读取任何外部资源
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		// An empty source makes every external entity or DTD resolve to nothing, so no file or URL
		// is opened.
		return new InputSource(new StringReader(""));
	}

	/**
	 * 接收Xml文档节点的值
	 * 
	 * @param ch
	 *            Xml文档中的字符
	 * @param start
	 *            字符在ch数组中的开始位置
	 * @param length
	 *            字符串长度 详见SAX API 文档
	 */
	@Override
	public abstract void characters(char[] ch, int start, int length)
			throws SAXException;

	/**
	 * 访问Xml节点结束标签时触发该方法
	 * 
	 * @param uri
	 *            命名空间URI
	 * @param localName
	 *            标签名
	 * @param qName
	 *            完全限定标签名
	 */
	@Override
	public abstract void endElement(String uri, String localName, String qName)
			throws SAXException;

	/**
	 * 访问Xml节点开始标签时触发该方法
	 * 
	 * @param uri
	 *            命名空间URI
	 * @param localName
	 *            标签名
	 * @param qName
	 *            完全限定标签名
	 * @param attributes
	 *            标签属性的引用
	 */
	@Override
	public abstract void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException;
}
