/*
 * Fetches the advertisement list as XML, parses it into an AdListBean of AdBean entries and keeps
 * a serialized copy in the local cache. getMsgFromNetwork posts to a fixed endpoint, parses with a
 * new GetAdListHandler and stores the result only when its status is 1000. getMsgFromCacheDB
 * rebuilds a bean from the cached string. getMsgDBandNetwork returns that cached copy at once
 * while a background thread refreshes from the network and reports through the Handler.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.AdBean;
import cn.ralvitor.eyouhui.bean.AdListBean;
import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetAdListParser extends DataToObject{
	
	
	private Context c;
	
	public GetAdListParser(Context c) {
		super(c);
		this.c = c;
	}

	@Override
	public AdListBean getMsgFromNetwork(Handler handler, String url,
			String postData) throws Exception {
		
		NetManager net = NetManager.getInstance(c);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		GetAdListHandler getAdListHandler = implXmlHander();
		InputStream in = net.dopostAsInputStream(
				"http://coupons.example/ApiManager?", postData);
		parser.parse(in, getAdListHandler);
		AdListBean adListBean = getAdListHandler.getResult();
		
		// Replies with any other status are returned but not stored, so an earlier cached list
		// stays in place.
		if(adListBean.getStatus() == 1000){
			getAdListHandler.storeDataBean(adListBean);
		}
		
		return adListBean;
	}

	@Override
	public AdListBean getMsgFromCacheDB(Handler handler, String url,
			String postData) throws Exception {
		DBManager db = DBManager.open(c);
		AdListBean adListBean = new AdListBean();
		// The lookup key comes from a fresh AdListBean, not from url or postData; the third column
		// of the first row is handed to stringToBean.
		Cursor cur = db.getCache(adListBean.getCacheKey());
		if (cur != null && cur.moveToFirst()) {
			adListBean.stringToBean(cur.getString(2));
			
			cur.close();
		} else {
			adListBean = null;
			cur.close();
		}
		return adListBean;
	}

	
	@Override
	public AdListBean getMsgDBandNetwork(final Handler handler, final String url,
			final String postData) throws Exception {
		AdListBean bean = null ;
		// With no cached copy, the network fetch runs on the calling thread and its exceptions
		// reach the caller; otherwise the cached bean is returned now and the refresh below runs
		// afterwards.
		if((bean = getMsgFromCacheDB(handler, url, postData))==null){
			bean = getMsgFromNetwork(handler, url, postData);
		}else{
			new Thread() {// 开线程重新更新
				
				@Override
				public void run() {
					AdListBean bean = null;
						try {
							bean = getMsgFromNetwork(handler, url, postData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					// A failed refresh only prints its stack trace; the Handler gets a message
					// tagged with arg1 98 and carrying the new bean only when both are non-null.
					if (handler != null && bean != null) {
						Message msg = new Message();
						msg.arg1 = 98;
						msg.obj = bean;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
		
		return bean;
	}
	
	class GetAdListHandler extends XmlHandlerBase{
		
		private AdListBean adListBean ;
		private StringBuffer buffer ;
		private AdBean adBean ;
		
		public GetAdListHandler(Context c){
			super(c);
			adListBean = new AdListBean();
			buffer = new StringBuffer();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is trimmed and accumulated until the element ends; a buffer reading exactly
			// null or NULL is emptied, so such a value arrives as an empty string.
			buffer.append(new String(ch,start,length).trim());
			if(buffer.toString().equals("null")||buffer.toString().equals("NULL")){
				buffer.delete(0, buffer.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("status".equals(localName)) {
				adListBean.setStatus(Integer.parseInt(buffer.toString()));
			}else if("name".equals(localName)){
				adBean.setName(buffer.toString());
			}else if("image".equals(localName)){
				adBean.setImageUrl(buffer.toString());
			}else if("address".equals(localName)){
				adBean.setAddress(buffer.toString());
			}else if("type".equals(localName)){
				adBean.setType(buffer.toString());
			}else if("targetType".equals(localName)){
				adBean.setTargetType(buffer.toString());
			}else if("target".equals(localName)){
				adBean.setTarget(buffer.toString());
			}else if("ad".equals(localName)){
				// adBean is created on the opening ad tag, filled by its child elements, and
				// appended when ad closes.
				adListBean.adList.add(adBean);
			}
			// Clearing after every closing tag keeps one element's text out of the next field.
			buffer.delete(0, buffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if("ad".equals(localName)){
				adBean = new AdBean();
			}
		}

		@Override
		public AdListBean getResult() {
			return adListBean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return Store.getInstance(c).store2CacheDB(dataObject);
		}
		
	}

	@Override
	public GetAdListHandler implXmlHander() {
		return new GetAdListHandler(c);
	}

}
