/*
 * Fetches a paged shop list by posting the request data to the API and SAX-parsing the reply into
 * a ShopListBean, or restores the list from the local cache. Storage and lookup both use the
 * cacheKey given at construction rather than interfaceType, and a network result is cached only
 * when its status is 1000. getMsgDBandNetwork returns a cached copy immediately and refreshes it
 * on a background thread that reports through the caller's Handler. When nothing is cached, it
 * signals the handler and then fetches from the network on the calling thread.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.ShopBean;
import cn.ralvitor.eyouhui.bean.ShopListBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetShopListParser extends DataToObject {
    /**
     * This one key is used both to tag beans before they are stored and to look them up again, so
     * two instances with the same key share a cache entry.
     */
    private String cacheKey;
    private Context c;

    public GetShopListParser(Context c, String cacheKey) {
        super(c);
        this.c = c;
        this.cacheKey = cacheKey;
    }

    @Override
    public ShopListBean getMsgFromNetwork(final Handler handler, String interfaceType, final String data)
            throws Exception {
        NetManager net = NetManager.getInstance(c);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        GetShopListHandler shopListHandler = implXmlHander();
        InputStream in = net.dopostAsInputStream("http://api.service.example/ApiManager?", data);

        parser.parse(in, shopListHandler);

        ShopListBean shopListBean = shopListHandler.getResult();
        // Only a reply whose status is 1000 is tagged with cacheKey and stored, so any other reply
        // is still returned but never replaces the cached copy.
        if (shopListBean.getStatus() == 1000) {
            shopListBean.setCacheKey(cacheKey);
            shopListHandler.storeDataBean(shopListBean);
        }
        return shopListBean;
    }

    @Override
    public ShopListBean getMsgFromCacheDB(Handler handler, String interfaceType, String data)
            throws Exception {
        DBManager db = DBManager.open(c);
        // Reads by cacheKey, the same key getMsgFromNetwork sets on the bean before storing it.
        Cursor cur = db.getCache(cacheKey);
        ShopListBean shopListBean = new ShopListBean();
        if (cur != null && cur.moveToFirst()) {
            shopListBean.stringToBean(cur.getString(2));
            cur.close();
        } else {
            cur.close();
            shopListBean = null;
        }
        return shopListBean;
    }

    @Override
    public ShopListBean getMsgDBandNetwork(final Handler handler, final String interfaceType,
            final String data) throws Exception {
        ShopListBean shopListBean = null;
        shopListBean = getMsgFromCacheDB(handler, interfaceType, data);
        if (shopListBean == null) {
            // On a cache miss the handler first receives an empty message with what 1, and the
            // network call then blocks this thread; this path needs a non-null handler.
            handler.sendEmptyMessage(1);
            shopListBean = getMsgFromNetwork(handler, interfaceType, data);
        } else {
            // The refresh runs off the calling thread; its result is sent with arg1 99 and what
            // left at 0, and only when the handler, the bean and its list all exist.
            new Thread() {
                public void run() {
                    ShopListBean list = null;
                    try {
                        list = getMsgFromNetwork(handler, interfaceType, data);
                    } catch (Exception e) {
                        // A failed refresh is only printed, which leaves list null so the handler
                        // receives nothing.
                        e.printStackTrace();
                    }
                    if (handler != null && list != null && list.list != null) {
                        Message msg = new Message();
                        msg.arg1 = 99;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
        return shopListBean;
    }

    @Override
    public GetShopListHandler implXmlHander() {
        return new GetShopListHandler(c);
    }

    /**
     * Holds the state of one parse: buffer gathers text, bean is the shop element currently open,
     * and listBean collects the page numbers, status and finished shops.
     */
    class GetShopListHandler extends XmlHandlerBase {
        private ShopListBean listBean = new ShopListBean();
        private StringBuffer buffer = new StringBuffer();
        private ShopBean bean;

        public GetShopListHandler(Context c) {
            super(c);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text may arrive in several chunks, so trimmed pieces are appended until an end tag
            // consumes them; a literal null or NULL is treated as empty text.
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
                buffer.delete(0, buffer.toString().length());
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Leaf tags copy the buffered text into the open shop, and the closing shop tag adds
            // that shop to the list, so shop fields must appear inside a shop element.
            if ("status".equals(localName)) {
                listBean.setStatus(Integer.parseInt(buffer.toString()));
            } else if ("id".equals(localName)) {
                bean.setId(buffer.toString());
            } else if ("name".equals(localName)) {
                bean.setName(buffer.toString());
            } else if ("iscanuse".equals(localName)) {
                bean.setIsCanUse(buffer.toString());
            } else if ("couponcount".equals(localName)) {
                // A couponcount that does not parse falls back to 0 instead of aborting the whole
                // document; for example, empty text makes Integer.valueOf throw and the count
                // becomes 0.
                try {
                    bean.setCouponCount(Integer.valueOf(buffer.toString()));
                } catch (Exception ex) {
                    bean.setCouponCount(0);
                }
            } else if ("fanli".equals(localName)) {
                bean.setFanli(buffer.toString());
            }else if ("icon".equals(localName)) {
                bean.setIcon(buffer.toString());
            }else if ("shop".equals(localName)) {
                listBean.list.add(bean);
            }
            // The buffer is cleared after every end tag so each element starts with empty text.
            buffer.delete(0, buffer.toString().length());
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The page tag supplies current and total as attributes, while a shop start tag opens
            // a new bean for the fields that follow.
            if ("page".equals(localName)) {
                listBean.setCurrent(Integer.valueOf(attributes.getValue("current")));
                listBean.setTotal(Integer.valueOf(attributes.getValue("total")));
            } else if ("shop".equals(localName)) {
                bean = new ShopBean();
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject) {
            // Called by getMsgFromNetwork after a reply with status 1000 has been tagged with its
            // cache key.
            return Store.getInstance(c).store2CacheDB(dataObject);
        }

        @Override
        public ShopListBean getResult() {
            return listBean;
        }

    }
}
