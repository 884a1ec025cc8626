/*
 * Posts the request data to the API and SAX-parses the reply into a PrintResultBean that holds a
 * numeric status plus the text and tag name of a success or error element. Only getMsgFromNetwork
 * produces a result. The cache and combined methods return null, and the handler stores nothing.
 * Each call uses a fresh handler and parser, so results from separate calls do not mix.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.PrintResultBean;
import cn.ralvitor.eyouhui.manager.NetManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SendPrintListParser extends DataToObject {

    private Context c;

    public SendPrintListParser(Context c) {
        super(c);
        this.c = c;
    }

    @Override
    public PrintResultBean getMsgFromNetwork(final Handler handler, String interfaceType, final String data)
            throws Exception {
        // The response stream is opened first, so a network failure throws before the parser is
        // created.
        InputStream in = NetManager.getInstance(c).dopostAsInputStream("http://api.service.example/ApiManager?", data);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        PrintListHandler printListHandler = implXmlHander();
        SAXParser parser = factory.newSAXParser();
        parser.parse(in, printListHandler);
        return printListHandler.getResult();
    }

    /**
     * This response is never cached, so null is returned whatever the arguments.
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
    public PrintListHandler implXmlHander() {
        return new PrintListHandler(c);
    }

    class PrintListHandler extends XmlHandlerBase {

        private PrintResultBean bean = new PrintResultBean();
        private StringBuffer buffer = new StringBuffer();

        public PrintListHandler(Context c) {
            super(c);
        }

        /**
         * Chunks are trimmed and joined until an end tag consumes them, and a literal null or NULL
         * counts as empty.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
                buffer.delete(0, buffer.toString().length());
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // status must be an integer, or parseInt throws and the parse stops; success and error
            // both put their text in sendStatus and their own tag name in desc, so desc shows
            // which one arrived, and if both appear the later one wins.
            if ("status".equals(localName)) {
                bean.setStatus(Integer.parseInt(buffer.toString()));
            } else if ("success".equals(localName)) {
                bean.setSendStatus(buffer.toString());
                bean.setDesc(localName);
            } else if ("error".equals(localName)) {
                bean.setSendStatus(buffer.toString());
                bean.setDesc(localName);
            }
            // Clearing after every end tag keeps one element's text out of the next.
            buffer.delete(0, buffer.toString().length());
        }

        /**
         * No attributes are read, because all values come from element text.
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
        public PrintResultBean getResult() {
            return bean;
        }

    }

}
