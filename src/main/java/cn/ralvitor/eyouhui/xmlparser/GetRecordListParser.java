/*
 * Loads a RecordListBean that holds an amount, a list of RecordBean entries and a list of
 * OrderBean entries. The bean is either SAX-parsed from the XML reply to a posted request or
 * restored from a cached row. A network result is written to the cache only when its status text
 * equals 1000. The cache is read back by the bean's own cache key rather than by interfaceType.
 * getMsgDBandNetwork returns a cached bean at once and refreshes it in the background, posting the
 * fresh bean to the caller's Handler; when nothing is cached it fetches synchronously.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.OrderBean;
import cn.ralvitor.eyouhui.bean.RecordBean;
import cn.ralvitor.eyouhui.bean.RecordListBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetRecordListParser extends DataToObject
{
    private Context c;
    public GetRecordListParser(Context context)
    {
        super(context);
        c = context;
    }

    /**
     * Blocks until the reply is parsed, then conditionally caches the result. Parse and network
     * errors propagate to the caller.
     */
    @Override
    public RecordListBean getMsgFromNetwork(Handler handler, String interfaceType, String data) throws Exception
    {
        NetManager net = NetManager.getInstance(c);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        RecordHandler recordHandler = implXmlHander();

        InputStream in = net.dopostAsInputStream("http://api.example/FanLi?", data);
        parser.parse(in, recordHandler);
        RecordListBean listBean = recordHandler.getResult();
        // Only a reply whose status text is exactly 1000 is cached. Any other status, for example
        // 1001 or an empty one, is still returned, but this call leaves the cache unchanged.
        if (listBean.getStatus().equals("1000"))
        {
            recordHandler.storeDataBean(listBean);
        }
        return listBean;
    }

    /**
     * The row is looked up by the cache key of a fresh RecordListBean, so the row read depends on
     * that key and not on interfaceType or data. Column 2 holds the serialized bean. When no row
     * is found the method returns null.
     */
    @Override
    public RecordListBean getMsgFromCacheDB(Handler handler, String interfaceType, String data) throws Exception
    {
        DBManager db = DBManager.open(c);
        RecordListBean listBean = new RecordListBean();
        Cursor cur = db.getCache(listBean.getCacheKey());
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
    public RecordListBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final String data) throws Exception
    {
        RecordListBean listBean = getMsgFromCacheDB(handler, interfaceType, data);
        if (listBean == null)
        {
            // On a cache miss the network fetch runs synchronously, and it also caches the result
            // when the status check passes.
            listBean = getMsgFromNetwork(handler, interfaceType, data);
        }
        else
        {
            // Return the cached records now and refresh them from the network in the background
            new Thread()
            {
                public void run()
                {
                    RecordListBean list = null;
                    try
                    {
                        list = getMsgFromNetwork(handler, interfaceType, data);
                    }
                    catch (Exception e)
                    {
                        // A failed refresh is only printed, and the caller keeps the cached bean.
                        e.printStackTrace();
                    }
                    // The refresh is reported only when a Handler was given and the fresh bean has
                    // an orderList. The message has what set to 50 and carries the bean in obj.
                    if (handler != null && list != null && list.orderList != null)
                    {
                        Message msg = new Message();
                        msg.what = 50;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
        return listBean;
    }

    @Override
    public RecordHandler implXmlHander()
    {
        return new RecordHandler(c);
    }

    /**
     * Tracks two kinds of entry at once. startElement opens a RecordBean at each record tag and an
     * OrderBean at each order tag. Child end tags fill whichever bean their name belongs to, and
     * the closing record or order tag appends that bean to the matching list.
     */
    class RecordHandler extends XmlHandlerBase
    {
        private RecordBean recordBean;
        private OrderBean orderBean;
        private RecordListBean listBean = new RecordListBean();
        private StringBuffer buffer = new StringBuffer();

        public RecordHandler(Context c)
        {
            super(c);
        }

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Trims each chunk and clears accumulated text equal to null or NULL, so such values
            // become empty strings.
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
                // The status is kept as text, and getMsgFromNetwork later compares it with 1000.
                listBean.setStatus(buffer.toString());
            }
            else if ("amount".equals(localName))
            {
                // A missing or non-numeric amount becomes 0.0 instead of aborting the parse. For
                // example, an amount sent as null is cleared to an empty string, Double.valueOf
                // throws, and 0.0 is stored.
                try
                {
                    listBean.setAmount((Double.valueOf(buffer.toString())));
                }
                catch (Exception e)
                {
                    listBean.setAmount(0.0);
                }
            }
            else if ("alipay".equals(localName))
            {
                // Record fields write to the current RecordBean, so they must sit inside a record
                // element. tamount is the per-record amount, separate from the list-level amount.
                recordBean.setAlipay(buffer.toString());
            }
            else if ("tamount".equals(localName))
            {
                recordBean.setAmount((buffer.toString()));
            }
            else if ("state".equals(localName))
            {
                recordBean.setState(buffer.toString());
            }
            else if ("tdate".equals(localName))
            {
                recordBean.setTdate(buffer.toString());
            }
            else if ("record".equals(localName))
            {
                listBean.recordList.add(recordBean);
            }
            else if ("orderid".equals(localName))
            {
                // Order fields write to the current OrderBean, and date maps to setOdate. They
                // must sit inside an order element.
                orderBean.setOrderId(buffer.toString());
            }
            else if ("ordername".equals(localName))
            {
                orderBean.setOrderName(buffer.toString());
            }
            else if ("price".equals(localName))
            {
                orderBean.setPrice(buffer.toString());
            }
            else if ("fanxian".equals(localName))
            {
                orderBean.setFanxian(buffer.toString());
            }
            else if ("mall".equals(localName))
            {
                orderBean.setMall(buffer.toString());
            }
            else if ("orderstate".equals(localName))
            {
                orderBean.setOrderState(buffer.toString());
            }
            else if ("date".equals(localName))
            {
                orderBean.setOdate(buffer.toString());
            }
            else if ("order".equals(localName))
            {
                listBean.orderList.add(orderBean);
            }
            // Cleared after every end tag so each field sees only the text that arrived since the
            // previous end tag.
            buffer.delete(0, buffer.toString().length());
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if ("record".equals(localName))
            {
                recordBean = new RecordBean();
            }
            else if ("order".equals(localName))
            {
                orderBean = new OrderBean();
            }
        }

        @Override
        public RecordListBean getResult()
        {
            return listBean;
        }

        /**
         * getMsgFromNetwork calls this after the status check passes. It returns
         * Store.store2CacheDB's flag, which that caller ignores.
         */
        @Override
        public boolean storeDataBean(BaseBean dataObject)
        {
            return Store.getInstance(GetRecordListParser.this.c).store2CacheDB(dataObject);
        }
    }
}
