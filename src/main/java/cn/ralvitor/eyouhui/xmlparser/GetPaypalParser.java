/*
 * Posts a request and SAX-parses the reply into a PaypayBean whose status, error and success
 * values are all kept as strings. The cache method and the combined method return null, and
 * storeDataBean returns false without writing anything. As a result, every value this parser
 * produces comes from a live network call.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.PaypayBean;
import cn.ralvitor.eyouhui.manager.NetManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetPaypalParser extends DataToObject
{

    private Context c;

    public GetPaypalParser(Context c)
    {
        super(c);
        this.c = c;
    }

    /**
     * The request is sent before the parser is built, which does not change the result. The call
     * blocks until parsing finishes, and network or XML errors propagate to the caller.
     */
    @Override
    public PaypayBean getMsgFromNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        // http请求返回的输入流
        InputStream in = NetManager.getInstance(c).dopostAsInputStream("http://api.example/FanLi?", data);
        // 解析工厂
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // 选择Handler方式解析
        PaypalHandler paypalHandler = implXmlHander();
        SAXParser parser = factory.newSAXParser();
        parser.parse(in, paypalHandler);
        return paypalHandler.getResult();
    }

    @Override
    public BaseBean getMsgFromCacheDB(Handler handler, String interfaceType, String data) throws Exception
    {
        return null;
    }

    @Override
    public BaseBean getMsgDBandNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        return null;
    }

    @Override
    public PaypalHandler implXmlHander()
    {
        return new PaypalHandler(c);
    }

    class PaypalHandler extends XmlHandlerBase
    {
        private StringBuffer buffer = new StringBuffer();
        private PaypayBean bean = new PaypayBean();

        public PaypalHandler(Context c)
        {
            super(c);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Trims each chunk and clears accumulated text that equals null or NULL, leaving an
            // empty string.
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
            {
                buffer.delete(0, buffer.toString().length());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if ("status".equals(localName))
            {
                // status is stored as text, so unlike in the integer-parsing handlers, an empty or
                // odd value cannot abort the parse.
                bean.setStatus(buffer.toString());
            }
            else if ("error".equals(localName))
            {
                bean.setError(buffer.toString());
            }
            else if ("success".equals(localName))
            {
                bean.setSuccess(buffer.toString());
            }

            // Reset after every end tag so each field gets only its own text.
            buffer.delete(0, buffer.toString().length());
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
        }

        @Override
        public PaypayBean getResult()
        {
            return bean;
        }

        /**
         * Returns false and stores nothing, so these results are never cached.
         */
        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            return false;
        }
    }
}
