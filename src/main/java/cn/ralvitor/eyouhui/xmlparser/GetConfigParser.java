/*
 * Fetches the client configuration and keeps a copy in the local cache. getMsgFromNetwork posts
 * the request, parses the XML reply with GetConfigHandler into a ConfigBean, and caches the bean
 * when its status is 1000. getMsgFromCacheDB rebuilds the bean from the cached row.
 * getMsgDBandNetwork tries the cache first and reports a later network result to the caller's
 * Handler. The parse also writes the uid and jifen values into GloableData, and writes the uid to
 * Preferences.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.ConfigBean;
import cn.ralvitor.eyouhui.bean.ConfigItemBean;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 获取配置解析类
 *
 */
public class GetConfigParser extends DataToObject{
	private Context c;
	
	public GetConfigParser(Context c) {
		super(c);
		this.c = c;
	}
	
	@Override
	public ConfigBean getMsgFromNetwork(Handler handler,String interfaceType, String data)
			throws Exception {
		NetManager net = NetManager.getInstance(c);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		GetConfigHandler getConfigHandler = implXmlHander();
		InputStream in = net.dopostAsInputStream("http://coupons.example/ApiManager?", data);
		parser.parse(in, getConfigHandler);
		ConfigBean configBean = getConfigHandler.getResult();
		// Only a reply with status 1000 is cached, so a failed reply never replaces a good cached
		// copy.
		if(configBean.getStatus() == 1000)
			getConfigHandler.storeDataBean(configBean);
		return configBean;
	}

	@Override
	public ConfigBean getMsgFromCacheDB(Handler handler,String interfaceType, String data)
			throws Exception {
		DBManager db = DBManager.open(c);
		ConfigBean configBean = new ConfigBean();
		// The cache row is looked up by the key that a fresh ConfigBean reports, which is the same
		// key store2CacheDB uses when it saves the bean.
		Cursor cur = db.getCache(configBean.getCacheKey());
		if(cur != null && cur.moveToFirst()){
			// Column 2 of the cache row holds the serialized bean text that stringToBean parses.
			configBean.stringToBean(cur.getString(2));
			cur.close();
		}else{
			if(cur != null){
				cur.close();
			}
			// With no cached row the method returns null rather than an empty bean;
			// getMsgDBandNetwork relies on this to choose the network path.
			configBean = null;
		}
		return configBean;
	}

	@Override
	public ConfigBean getMsgDBandNetwork(final Handler handler,final String interfaceType, final String data) throws Exception {
		ConfigBean bean = getMsgFromCacheDB(handler,interfaceType, data);
		if(bean == null){
			// With no cache, an empty message with what = 1 is sent before the blocking network
			// call, and the fetched bean is returned directly.
			handler.sendEmptyMessage(1);
			bean = getMsgFromNetwork(handler,interfaceType, data);
		}else{
			// Cached config is returned at once; a fresh copy is fetched in the background
			new Thread(){
				
				@Override
				public void run() {
					ConfigBean newBean = null;
					try {
						newBean = getMsgFromNetwork(handler,interfaceType, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If the fetch throws, newBean stays null and no message is sent. A success
					// arrives with arg1 = 99 and what left at 0.
					if(handler != null && newBean != null){
						Message msg = new Message();
						msg.arg1 = 99;
						msg.obj = newBean;
						handler.sendMessage(msg);
					}
				}

				
			}.start();
		}
		return bean;
	}

	@Override
	public GetConfigHandler implXmlHander() {
		return new GetConfigHandler(c);
	}
	
	/**
	 * A new handler is made for each parse because it holds the state of one document: the bean
	 * being built, the list item under construction and the text buffer.
	 */
	class GetConfigHandler extends XmlHandlerBase{
		private ConfigItemBean bean;
		private ConfigBean configBean = new ConfigBean();
		private StringBuffer buffer = new StringBuffer();
		
		public GetConfigHandler(Context c) {
			super(c);
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each chunk of text is trimmed, so indentation between tags adds nothing to the
			// buffer.
			buffer.append(new String(ch,start,length).trim());
			// A value that is literally "null" or "NULL" is emptied, so <uid>null</uid> reaches
			// endElement as "" and is ignored.
			if(buffer.toString().equals("null") || buffer.toString().equals("NULL")){
				buffer.delete(0,buffer.toString().length());
			} 
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if("status".equals(localName)){
				// An empty or non-numeric status makes parseInt throw, and the whole parse stops.
				configBean.setStatus(Integer.parseInt(buffer.toString()));
			}else if("clienttitle".equals(localName)){
				configBean.setTitle(buffer.toString());
			}else if("uid".equals(localName)){
				String uid = buffer.toString();
				// An empty uid is skipped, so the uid already in GloableData and Preferences is
				// kept.
				if(!"".equals(uid)){
					GloableData.uid = uid;
					Preferences.getInstance(GetConfigParser.this.c).setUID(uid);
				}
			}else if("jifen".equals(localName)){
				if(!"".equals(buffer.toString())){
					GloableData.jifen = Integer.parseInt(buffer.toString());
				}
			}else if("sequence".equals(localName)){
				// The item fields from here to "type" write into the bean that startElement
				// created for the enclosing <list>, so they must appear inside a list element.
				bean.setSequence(buffer.toString());
			}else if("title".equals(localName)){
				bean.setTitle(buffer.toString());
			}else if("keyword".equals(localName)){
				bean.setKeyword(buffer.toString());
			}else if("icon".equals(localName)){
				bean.setIcon(buffer.toString());
			}else if("type".equals(localName)){
				bean.setType(buffer.toString());
			}else if("list".equals(localName)){
				configBean.list.add(bean);
			}
			// The buffer is cleared after every closing tag, so each element's text starts empty.
			buffer.delete(0,buffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if("list".equals(localName)){
				bean = new ConfigItemBean();
			}
		}

		@Override
		public ConfigBean getResult() {
			return configBean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return Store.getInstance(GetConfigParser.this.c).store2CacheDB(dataObject);
		}
		
	}
}
