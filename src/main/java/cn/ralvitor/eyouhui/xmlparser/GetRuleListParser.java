/*
 * Posts the request data to the API endpoint and SAX-parses the XML reply into a RuleListBean, or
 * rebuilds a RuleListBean from the cached string stored under the interface type.
 * getMsgDBandNetwork combines the two paths. It returns the cached copy at once when there is one
 * and refreshes from the network on a background thread, delivering the fresh list through the
 * caller's Handler. Only when no cached copy exists does it block on the network. Each network
 * call builds a new GetRuleListHandler, whose fields hold the state of that one parse.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.RuleBean;
import cn.ralvitor.eyouhui.bean.RuleListBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetRuleListParser extends DataToObject {
    private Context c;

    public GetRuleListParser(Context c) {
        super(c);
        this.c = c;
    }

    @Override
    public RuleListBean getMsgFromNetwork(final Handler handler, String interfaceType, final String data)
            throws Exception {
        NetManager net = NetManager.getInstance(c);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        GetRuleListHandler ruleListHandler = implXmlHander();
        // The request body is posted unchanged and the response stream goes straight into the SAX
        // parser, so network and parse failures reach the caller as exceptions.
        InputStream in = net.dopostAsInputStream("http://api.service.example/ApiManager?", data);

        parser.parse(in, ruleListHandler);

        // The bean the handler filled during the parse is returned directly and is not written to
        // the cache here.
        return ruleListHandler.getResult();
    }

    @Override
    public RuleListBean getMsgFromCacheDB(final Handler handler, String interfaceType, final String data)
            throws Exception {
        DBManager db = DBManager.open(c);
        // Rows are looked up by interfaceType, and column 2 of the first row holds the serialized
        // bean that stringToBean restores.
        Cursor cur = db.getCache(interfaceType);
        RuleListBean listBean = new RuleListBean();
        if (cur != null && cur.moveToFirst()) {
            listBean.stringToBean(cur.getString(2));
            cur.close();
        } else {
            cur.close();
            // A null result tells getMsgDBandNetwork that nothing is cached, so it falls back to a
            // blocking network call.
            listBean = null;
        }
        return listBean;
    }

    @Override
    public RuleListBean getMsgDBandNetwork(final Handler handler, final String interfaceType, final String data)
            throws Exception {
        RuleListBean ruleListBean = null;
        ruleListBean = getMsgFromCacheDB(handler, interfaceType, data);
        if (ruleListBean == null) {
            ruleListBean = getMsgFromNetwork(handler, interfaceType, data);
        } else {
            // With a cached result already in hand, the refresh runs on its own thread so the
            // caller is not blocked; the fresh list arrives later through the Handler, not as the
            // return value.
            new Thread() {
                public void run() {
                    RuleListBean list = null;
                    try {
                        list = getMsgFromNetwork(handler, interfaceType, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed fetch is only printed, which leaves list null so no message is
                    // sent; a message with what 50 and the new bean in obj goes out only when the
                    // handler, the bean and its list all exist.
                    if (handler != null && list != null && list.list != null) {
                        Message msg = new Message();
                        msg.what = 50;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
        return ruleListBean;
    }

    @Override
    public GetRuleListHandler implXmlHander() {
        return new GetRuleListHandler(c);
    }

    /**
     * Collects one response: buffer gathers the current element's text, bean is the rule element
     * currently open, and listBean accumulates finished rules together with the status, amount and
     * uid values.
     */
    class GetRuleListHandler extends XmlHandlerBase {
        private RuleListBean listBean = new RuleListBean();
        private StringBuffer buffer = new StringBuffer();
        private RuleBean bean;

        public GetRuleListHandler(Context c) {
            super(c);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the trimmed pieces are appended
            // until endElement reads and clears the buffer; text that is exactly null or NULL is
            // treated as empty.
            buffer.append(new String(ch, start, length).trim());
            if (buffer.toString().equals("null") || buffer.toString().equals("NULL"))
                buffer.delete(0, buffer.toString().length());
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Each leaf tag copies the buffered text into the matching field, and the closing rule
            // tag commits the current bean to the list, so a rule's fields must lie between its
            // start and end tags.
            if ("status".equals(localName)) {
                listBean.setStatus(Integer.parseInt(buffer.toString()));
            } else if ("name".equals(localName)) {
                bean.setName(buffer.toString());
            } else if ("rule_jifen".equals(localName)) {
                bean.setJifen(buffer.toString());
            } else if ("xianzi".equals(localName)) {
                bean.setXianzhi(buffer.toString());
            } else if ("rule".equals(localName)) {
                listBean.list.add(bean);
            }
            // Clearing after every end tag, handled or not, keeps text from one element from
            // leaking into the next.
            buffer.delete(0, buffer.toString().length());
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // A rule start tag opens a fresh bean for the child elements that follow, while the
            // jifen tag carries its data as the amount and uid attributes rather than as text.
            if ("rule".equals(localName)) {
                bean = new RuleBean();
            } else if ("jifen".equals(localName)) {
                listBean.setAmount(Integer.parseInt(attributes.getValue("amount")));
                listBean.setUid(attributes.getValue("uid"));
            }
        }

        @Override
        public boolean storeDataBean(BaseBean dataObject) {
            // Writes a bean through the shared Store; no method in this parser calls it.
            return Store.getInstance(c).store2CacheDB(dataObject);
        }

        @Override
        public RuleListBean getResult() {
            return listBean;
        }

    }

}
