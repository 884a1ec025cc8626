/*
 * Sends a gift-exchange request and SAX-parses the reply into one ExchangeBean. The bean holds a
 * numeric status, a description, and which of the error or success elements carried it. Only the
 * network path produces data, because the cache method and the combined method both return null.
 * Each network call builds a fresh GetGiftEchangeHandler, whose buffer collects element text
 * between end tags.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.ExchangeBean;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetGiftExchangeParser extends DataToObject
{
    private Context c;

    public GetGiftExchangeParser(Context context)
    {
        super(context);
        c = context;
    }

    /**
     * Blocks on the calling thread until the reply is fully parsed. Network and XML failures
     * propagate to the caller, and nothing is cached here.
     */
    @Override
    public ExchangeBean getMsgFromNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        NetManager net = NetManager.getInstance(c);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        GetGiftEchangeHandler exchangeHandler = implXmlHander();

        InputStream in = net.dopostAsInputStream("http://api.example/ApiManager?", data);
        parser.parse(in, exchangeHandler);
        return exchangeHandler.getResult();
    }

    /**
     * Always returns null, so this parser never serves cached data.
     */
    @Override
    public ExchangeBean getMsgFromCacheDB(Handler handler, String interfaceType, String data) throws Exception
    {
        return null;
    }

    @Override
    public ExchangeBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final String data) throws Exception
    {
        return null;
    }

    @Override
    public GetGiftEchangeHandler implXmlHander()
    {
        return new GetGiftEchangeHandler(c);
    }

    class GetGiftEchangeHandler extends XmlHandlerBase
    {
        private ExchangeBean exchangeBean = new ExchangeBean();
        private StringBuffer buffer = new StringBuffer();

        public GetGiftEchangeHandler(Context c)
        {
            super(c);
        }

        /**
         * Trims each chunk and clears text that equals null or NULL, so such values arrive as
         * empty strings.
         */
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
            {
                buffer.delete(0, buffer.toString().length());
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if ("status".equals(localName))
            {
                // An empty or non-numeric status makes parseInt throw, which aborts the parse.
                exchangeBean.setStatus(Integer.parseInt(buffer.toString()));
            }
            else if ("error".equals(localName))
            {
                exchangeBean.setDesc(buffer.toString());
                // The element's own name, error, is recorded as the exchange status next to its
                // text.
                exchangeBean.setExchangeStatus(localName);
            }
            else if ("success".equals(localName))
            {
                // If both error and success appear, the one that closes last wins, because both
                // write the same two fields.
                exchangeBean.setDesc(buffer.toString());
                exchangeBean.setExchangeStatus(localName);
            }
           
            // Reset after every end tag so the next element starts with an empty buffer.
            buffer.delete(0, buffer.toString().length());
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
        }

        @Override
        public ExchangeBean getResult()
        {
            return exchangeBean;
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            return Store.getInstance(GetGiftExchangeParser.this.c).store2CacheDB(dataObject);
        }
    }
}
