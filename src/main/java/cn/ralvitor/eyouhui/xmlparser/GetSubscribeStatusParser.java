/*
 * Posts the request data to the API and SAX-parses the reply into a SubscribeStatusBean that holds
 * the status and success texts as strings. Only the network path produces a result. The cache and
 * combined lookups return null, and storeDataBean returns false, so nothing is cached.
 * getMsgFromNetwork creates a new handler and parser for each call and returns the bean filled
 * during that parse.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.SubscribeStatusBean;
import cn.ralvitor.eyouhui.manager.NetManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetSubscribeStatusParser extends DataToObject {

    private Context c;

    public GetSubscribeStatusParser(Context c) {
        super(c);
        this.c = c;
    }

    @Override
    public SubscribeStatusBean getMsgFromNetwork(final Handler handler, String interfaceType,
            final String data) throws Exception {
        // The response stream is opened before the parser is built, so a network failure throws
        // before any parsing work.
        InputStream in = NetManager.getInstance(c).dopostAsInputStream("http://api.service.example/ApiManager?", data);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SubscribeHandler subscribeHandler = implXmlHander();
        SAXParser parser = factory.newSAXParser();
        parser.parse(in, subscribeHandler);
        return subscribeHandler.getResult();
    }

    /**
     * This response type has no cache, so null is returned whatever the arguments.
     */
    @Override
    public BaseBean getMsgFromCacheDB(final Handler handler, String interfaceType, final String data)
            throws Exception {
        return null;
    }

    @Override
    public BaseBean getMsgDBandNetwork(final Handler handler, final String interfaceType,
            final String data) throws Exception {
        return null;
    }

    @Override
    public SubscribeHandler implXmlHander() {
        return new SubscribeHandler(c);
    }

    class SubscribeHandler extends XmlHandlerBase {

        private SubscribeStatusBean bean = new SubscribeStatusBean();
        private StringBuffer buffer = new StringBuffer();

        public SubscribeHandler(Context c) {
            super(c);
        }

        /**
         * Trimmed chunks accumulate until an end tag reads them, and a literal null or NULL
         * becomes empty text.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
                buffer.delete(0, buffer.toString().length());
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Both values are kept as raw strings, so unlike the list parsers a non-numeric status
            // does not throw here.
            if ("status".equals(localName)) {
                bean.setStatus(buffer.toString());
            } else if ("success".equals(localName)) {
                bean.setSucess(buffer.toString());
            }
            buffer.delete(0, buffer.toString().length());
        }

        /**
         * No attributes are read, because all data comes from element text.
         */
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

        }

        @Override
        public boolean storeDataBean(BaseBean dataObject) {
            // Returning false reports that nothing was stored.
            return false;
        }

        @Override
        public SubscribeStatusBean getResult() {
            return bean;
        }

    }

}
