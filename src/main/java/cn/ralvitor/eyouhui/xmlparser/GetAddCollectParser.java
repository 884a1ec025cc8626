/*
 * Posts postData to a fixed API endpoint and parses the XML reply into a CollectStatusBean
 * carrying its status, error and success texts. Nothing is cached: the cache methods return null
 * and the handler's storeDataBean returns false, so getMsgFromNetwork is the only path that yields
 * data.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.CollectStatusBean;
import cn.ralvitor.eyouhui.manager.NetManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetAddCollectParser extends DataToObject {

	private Context c;

	// 获取收藏或增加收藏
	public GetAddCollectParser(Context ctx) {
		super(ctx);
		c = ctx;
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String url, String postData) throws Exception {
		return null;
	}

	@Override
	public CollectStatusBean getMsgFromNetwork(Handler handler, String url,
			String postData) throws Exception {
		
		// url and handler are unused; network and parser exceptions propagate to the caller.
		InputStream in = NetManager.getInstance(c).dopostAsInputStream(
				"http://coupons.example/ApiManager?", postData);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GetCouponListHandler couponListHandler = implXmlHander();
		SAXParser parser = factory.newSAXParser();
		parser.parse(in, couponListHandler);
		return couponListHandler.getResult();
	}
	
	public BaseBean getMsgDBandNetwork(Handler handler, String url,
			String postData) throws Exception {
		return null;
	}

	class GetCouponListHandler extends XmlHandlerBase {

		private StringBuffer buffer;
		private CollectStatusBean bean;

		public GetCouponListHandler(Context c) {
			super(c);
			bean = new CollectStatusBean();
			buffer = new StringBuffer();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Trimmed text accumulates until the element closes; a buffer equal to null or NULL is
			// cleared, so such a value is stored as an empty string.
			buffer.append(new String(ch, start, length).trim());
			if (buffer.toString().equals("null") || buffer.toString().equals("NULL")) {
				buffer.delete(0, buffer.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("status".equals(localName)) {
				// Status is kept as text here, so no numeric parsing can fail.
				bean.setStatus(buffer.toString());
			} else if ("error".equals(localName)) {
				bean.setError(buffer.toString());
			} else if ("success".equals(localName)) {
				bean.setSuccess(buffer.toString());
			} 
			buffer.delete(0, buffer.toString().length());
		}

		/**
		 * Nothing is tracked at element start; every field is taken from the buffer when its
		 * element closes.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
		}
		
		

		@Override
		public CollectStatusBean getResult() {
			return bean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return false;
		}

	}

	@Override
	public GetCouponListHandler implXmlHander() {
		return new GetCouponListHandler(c);
	}
}
