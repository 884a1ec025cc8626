/*
 * Loads a list of exchange orders in one of two ways: it posts a request and SAX-parses the XML
 * reply into an ExchangeListBean, or it rebuilds the bean from a cached database row.
 * getMsgDBandNetwork combines the two. It tries the cache first and goes to the network when
 * nothing is cached. When cached orders exist, it returns them at once and a background thread
 * fetches a fresh copy and posts it to the caller's Handler. The nested ExchangeListHandler holds
 * the state for one parse: the text buffer, the order being filled and the list being built.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.ExchangeListBean;
import cn.ralvitor.eyouhui.bean.ExchangedBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetExchangeListParser extends DataToObject
{
    /**
     * Used for the NetManager, DBManager and Store lookups; the inner handler reaches it through
     * GetExchangeListParser.this.c.
     */
    private Context c;
    public GetExchangeListParser(Context context)
    {
        super(context);
        c = context;
    }

    /**
     * Each call builds a new parser and a new handler, so no parse state carries over from one
     * request to the next. The parse runs on the calling thread and blocks until the whole reply
     * is read. Network and XML errors propagate to the caller, and the result is not written to
     * the cache here.
     */
    @Override
    public ExchangeListBean getMsgFromNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        NetManager net = NetManager.getInstance(c);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        ExchangeListHandler exchangeListHandler = implXmlHander();

        // Only the data string is posted; interfaceType plays no part in the network request.
        InputStream in = net.dopostAsInputStream("http://api.example/ApiManager?", data);
        parser.parse(in, exchangeListHandler);
        return exchangeListHandler.getResult();
    }

    /**
     * Reads the cache row keyed by interfaceType and restores the bean from column 2 of the first
     * row with stringToBean. When there is no row it returns null, which getMsgDBandNetwork treats
     * as a cache miss.
     */
    @Override
    public ExchangeListBean getMsgFromCacheDB(Handler handler, String interfaceType, String data) throws Exception
    {
        DBManager db = DBManager.open(c);
        Cursor cur = db.getCache(interfaceType);
        ExchangeListBean listBean = new ExchangeListBean();
        if (cur != null && cur.moveToFirst())
        {
            listBean.stringToBean(cur.getString(2));
            cur.close();
        }
        else
        {
            cur.close();
            listBean = null;
        }
        return listBean;
    }

    @Override
    public ExchangeListBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final String data) throws Exception
    {
        ExchangeListBean exchangeListBean = getMsgFromCacheDB(handler, interfaceType, data);
        if (exchangeListBean == null)
        {
            // On a cache miss the network result comes back synchronously, and any exception
            // reaches the caller.
            exchangeListBean = getMsgFromNetwork(handler, interfaceType, data);
        }
        else
        {
            // A cached bean whose list is null or empty is returned as is, and no refresh starts.
            // For example, a cached row with zero orders is served without ever asking the
            // network.
            if (exchangeListBean != null && exchangeListBean.list != null && exchangeListBean.list.size() > 0)
            {
                // Return the cached list now and refresh it from the network in the background
                new Thread()
                {
                    public void run()
                    {
                        ExchangeListBean list = null;
                        try
                        {
                            list = getMsgFromNetwork(handler, interfaceType, data);
                        }
                        catch (Exception e)
                        {
                            // A failed refresh is only printed, and the caller keeps the cached
                            // bean it already has.
                            e.printStackTrace();
                        }
                        // The fresh list is delivered only when the caller passed a Handler and
                        // the fetch produced a list. The message has what set to 50 and carries
                        // the bean in obj; it is sent from this worker thread and handled on the
                        // Handler's own thread.
                        if (handler != null && list != null && list.list != null)
                        {
                            Message msg = new Message();
                            msg.what = 50;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        }

        return exchangeListBean;
    }

    @Override
    public ExchangeListHandler implXmlHander()
    {
        return new ExchangeListHandler(c);
    }

    /**
     * SAX state for one reply. characters fills the buffer, startElement opens a new ExchangedBean
     * at each order tag, and endElement copies the buffered text into the matching field and then
     * clears the buffer.
     */
    class ExchangeListHandler extends XmlHandlerBase
    {
        private ExchangedBean bean;
        private ExchangeListBean listBean = new ExchangeListBean();
        private StringBuffer buffer = new StringBuffer();

        public ExchangeListHandler(Context c)
        {
            super(c);
        }

        /**
         * Each chunk is trimmed before it is appended. Text that adds up to exactly null or NULL
         * is cleared, so such fields are stored as empty strings.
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
                // status is parsed as an int. An empty or non-numeric value throws
                // NumberFormatException, which ends the parse and comes out of getMsgFromNetwork.
                listBean.setStatus(Integer.parseInt(buffer.toString()));
            }
            else if ("orderid".equals(localName))
            {
                // The order fields write to the bean opened by the most recent order start tag, so
                // they only land correctly inside an order element.
                bean.setOrderid(buffer.toString());
            }
            else if ("productname".equals(localName))
            {
                bean.setProductname(buffer.toString());
            }
            else if ("state".equals(localName))
            {
                bean.setState(buffer.toString());
            }
            else if ("username".equals(localName))
            {
                bean.setUsername(buffer.toString());
            }
            else if ("costjifen".equals(localName))
            {
                bean.setCostjifen(buffer.toString());
            }
            else if ("date".equals(localName))
            {
                bean.setDate(buffer.toString());
            }
            else if ("order".equals(localName))
            {
                // The bean is appended only when its order element closes, after its child fields
                // have been set.
                listBean.list.add(bean);
            }
            // Clearing after every end tag limits each field's value to the text that arrived
            // since the previous end tag. For example, the closing order tag sees no leftover date
            // text.
            buffer.delete(0, buffer.toString().length());
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if ("order".equals(localName))
            {
                bean = new ExchangedBean();
            }
        }

        @Override
        public ExchangeListBean getResult()
        {
            return listBean;
        }

        /**
         * Delegates to Store.store2CacheDB using the outer parser's Context and returns its
         * success flag.
         */
        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            return Store.getInstance(GetExchangeListParser.this.c).store2CacheDB(dataObject);
        }
    }
}
