/*
 * Fetches a gift catalogue in one of two ways: it posts a request and SAX-parses the XML into a
 * GiftListBean of GiftBean entries, or it restores a serialized list from the cache table.
 * getMsgDBandNetwork returns the cached list when one exists and refreshes it on a background
 * thread, which posts the fresh list to the caller's Handler. Without a cached row it fetches
 * synchronously. GetIntegrateListHandler carries the parse state: the text buffer, the current
 * gift and the growing list.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.GiftBean;
import cn.ralvitor.eyouhui.bean.GiftListBean;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetGiftListParser extends DataToObject
{
    private Context c;

    public GetGiftListParser(Context context)
    {
        super(context);
        c = context;
    }

    /**
     * Runs on the calling thread and blocks until the reply is parsed. A new handler is created
     * each time, and errors propagate. The parsed list is returned without being cached here.
     */
    @Override
    public GiftListBean getMsgFromNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        NetManager net = NetManager.getInstance(c);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        GetIntegrateListHandler integrateListHandler = implXmlHander();

        InputStream in = net.dopostAsInputStream("http://api.example/ApiManager?", data);
        parser.parse(in, integrateListHandler);
        return integrateListHandler.getResult();
    }

    /**
     * Looks up the row keyed by interfaceType and restores the bean from column 2 of its first
     * row. With no row it returns null, which signals a cache miss.
     */
    @Override
    public GiftListBean getMsgFromCacheDB(Handler handler, String interfaceType, String data) throws Exception
    {
        DBManager db = DBManager.open(c);
        Cursor cur = db.getCache(interfaceType);
        GiftListBean listBean = new GiftListBean();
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
    public GiftListBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final String data) throws Exception
    {
        GiftListBean giftListBean = getMsgFromCacheDB(handler, interfaceType, data);
        if (giftListBean == null)
        {
            // On a cache miss the network fetch runs synchronously, and its exceptions reach the
            // caller.
            giftListBean = getMsgFromNetwork(handler, interfaceType, data);
        }
        else
        {
            // Return the cached list now and refresh it from the network in the background
            new Thread()
            {
                public void run()
                {
                    GiftListBean list = null;
                    try
                    {
                        list = getMsgFromNetwork(handler, interfaceType, data);
                    }
                    catch (Exception e)
                    {
                        // Refresh failures are only printed; the caller still holds the cached
                        // list.
                        e.printStackTrace();
                    }
                    // The fresh list is posted only if a Handler was given and the fetch returned
                    // a list. The message has what set to 50 and carries the bean in obj.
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
        return giftListBean;
    }

    @Override
    public GetIntegrateListHandler implXmlHander()
    {
        return new GetIntegrateListHandler(c);
    }

    /**
     * Per-parse state. startElement opens a GiftBean at each lipin tag, endElement fills it from
     * the buffer by element name, and the closing lipin tag appends it to the list.
     */
    class GetIntegrateListHandler extends XmlHandlerBase
    {
        private GiftBean bean;
        private GiftListBean listBean = new GiftListBean();
        private StringBuffer buffer = new StringBuffer();

        public GetIntegrateListHandler(Context c)
        {
            super(c);
        }

        /**
         * Chunks are trimmed before they are appended. Accumulated text equal to null or NULL is
         * cleared to an empty string.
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
                // An empty or non-numeric status throws NumberFormatException and stops the parse.
                listBean.setStatus(Integer.parseInt(buffer.toString()));
            }
            else if ("lipin_id".equals(localName))
            {
                // Gift fields go to the bean opened by the most recent lipin start tag, so they
                // must sit inside a lipin element.
                bean.setId(buffer.toString());
            }
            else if ("name".equals(localName))
            {
                bean.setName(buffer.toString());
            }
            else if ("icon".equals(localName))
            {
                bean.setIcon(buffer.toString());
            }
            else if ("description".equals(localName))
            {
                bean.setDesc(buffer.toString());
            }
            else if ("num".equals(localName))
            {
                // num, costjifen and type are parsed as ints. For example, a field sent as null is
                // cleared to an empty string by characters, and parseInt then throws and aborts
                // the whole parse.
                bean.setNum(Integer.parseInt(buffer.toString()));
            }
            else if ("costjifen".equals(localName))
            {
                bean.setCost(Integer.parseInt(buffer.toString()));
            }
            else if ("startime".equals(localName))
            {
                // Start and end times pass through FormatParameters.changeTime before they are
                // stored on the bean.
                bean.setStime(FormatParameters.changeTime(buffer.toString()));
            }
            else if ("endtime".equals(localName))
            {
                bean.setEtime(FormatParameters.changeTime(buffer.toString()));
            }
            else if ("type".equals(localName))
            {
                bean.setType(Integer.parseInt(buffer.toString()));
            }
            else if ("lipin".equals(localName))
            {
                // The gift is appended only when its element closes, after all its fields are set.
                listBean.list.add(bean);
            }
            // Clearing after each end tag keeps one element's text from running into the next.
            buffer.delete(0, buffer.toString().length());
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if ("lipin".equals(localName))
            {
                bean = new GiftBean();
            }
        }

        @Override
        public GiftListBean getResult()
        {
            return listBean;
        }

        /**
         * Delegates to Store.store2CacheDB using the outer parser's Context and returns its
         * result.
         */
        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            return Store.getInstance(GetGiftListParser.this.c).store2CacheDB(dataObject);
        }
    }
}
