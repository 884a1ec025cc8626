/*
 * Loads a list of shops, either from the cache under the key given to the constructor or from the
 * network. getMsgFromNetwork parses the XML reply with GetShopListHandler into a ShopListBean and
 * stores it under that key when it is page 1. getMsgFromCacheDB reads the same key back.
 * getMsgDBandNetwork returns the cached list at once and sends a fresh copy to the Handler later.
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

/**
 * 获取商家列表解析类
 *
 */
public class GetDiscountShopListParser extends DataToObject {
	private Context c;
	/**
	 * The cache key is supplied by the caller, so different shop lists can be cached separately;
	 * it is stamped on the bean before storing and used again when reading.
	 */
	private String cacheKey;

	public GetDiscountShopListParser(Context c, String cacheKey) {
		super(c);
		this.c = c;
		this.cacheKey = cacheKey;
	}

	@Override
	public ShopListBean getMsgFromNetwork(Handler handler,String interfaceType, String data)
			throws Exception {
		NetManager net = NetManager.getInstance(c);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		GetShopListHandler shopListHandler = implXmlHander();
		InputStream in = net.dopostAsInputStream("http://coupons.example/ApiManager?", data);
		parser.parse(in, shopListHandler);
		ShopListBean listBean = shopListHandler.getResult();
		// Only the first page is cached
		if(listBean.getCurrent() == 1){
			listBean.setCacheKey(cacheKey);
			shopListHandler.storeDataBean(listBean);
		}
		return listBean;
	}

	@Override
	public ShopListBean getMsgFromCacheDB(Handler handler,String interfaceType, String data)
			throws Exception {
		DBManager db = DBManager.open(c);
		Cursor cur = db.getCache(cacheKey);
		ShopListBean listBean = new ShopListBean();
		if(cur != null && cur.moveToFirst()){
			// Column 2 of the cache row holds the serialized list text.
			listBean.stringToBean(cur.getString(2));
			cur.close();
		}else{
			if(cur != null){
				cur.close();
			}
			// A cache miss returns null, which tells getMsgDBandNetwork to fetch from the network.
			listBean = null;
		}
		return listBean;
	}

	@Override
	public ShopListBean getMsgDBandNetwork(final Handler handler,final String interfaceType, final String data)
			throws Exception {
		ShopListBean shopListBean = getMsgFromCacheDB(handler,interfaceType, data);
		if(shopListBean == null){
			// On a cache miss the network fetch runs on the calling thread, and no message is sent
			// to the Handler.
			shopListBean = getMsgFromNetwork(handler,interfaceType, data);
		}else{
			// Cached list is returned at once; a fresh copy is fetched in the background
			new Thread(){
				@Override
				public void run() {
					ShopListBean list = null;
					try {
						list = getMsgFromNetwork(handler,interfaceType, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A failed fetch, or a result without a list, sends nothing. A success arrives
					// with what = 50 and the ShopListBean in obj.
					if(handler != null && list != null && list.list != null){
						Message msg = new Message();
						msg.what = 50;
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
	
	class GetShopListHandler extends XmlHandlerBase{
		private ShopBean bean;
		private ShopListBean listBean = new ShopListBean();
		private StringBuffer buffer = new StringBuffer();
		
		public GetShopListHandler(Context c) {
			super(c);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			buffer.append(new String(ch,start,length).trim());
			// Text that reads only "null" or "NULL" becomes empty.
			if(buffer.toString().equals("null") || buffer.toString().equals("NULL")){
				buffer.delete(0,buffer.toString().length());
			} 
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if("status".equals(localName)){
				// The status must be numeric; empty text makes parseInt throw and stops parsing.
				listBean.setStatus(Integer.parseInt(buffer.toString()));
			}else if("id".equals(localName)){
				bean.setId(buffer.toString());
			}else if("name".equals(localName)){
				bean.setName(buffer.toString());
			}else if("iscanuse".equals(localName)){
				bean.setIsCanUse(buffer.toString());
			}else if("issubscribe".equals(localName)){
				bean.setIssubscribe(buffer.toString());
			}else if("couponcount".equals(localName)){
				try{
					// A coupon count that is empty or not a number is stored as 0 instead of
					// failing the parse; for example, "" gives 0 and "12" gives 12.
					bean.setCouponCount(Integer.valueOf(buffer.toString()));
				}catch(Exception e){
					bean.setCouponCount(0);
				}
			}else if("fanli".equals(localName)){
				bean.setFanli(buffer.toString());
			}else if("icon".equals(localName)){
				bean.setIcon(buffer.toString());
			}else if("clickurl".equals(localName)){
				bean.setClickurl(buffer.toString());
			}else if("shop".equals(localName)){
				listBean.list.add(bean);
			}
			// Clearing the buffer after every end tag keeps each element's text separate.
			buffer.delete(0,buffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if("page".equals(localName)){
				// Both page attributes are required numbers, and current decides whether
				// getMsgFromNetwork caches the result.
				listBean.setCurrent(Integer.valueOf(attributes.getValue("current")));
				listBean.setTotal(Integer.valueOf(attributes.getValue("total")));
			}else if("shop".equals(localName)){
				// Each <shop> start makes a fresh bean, which </shop> adds to the list; shop
				// fields outside a shop element would have no bean to write to.
				bean = new ShopBean();
			}
		}

		@Override
		public ShopListBean getResult() {
			return listBean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return Store.getInstance(GetDiscountShopListParser.this.c).store2CacheDB(dataObject);
		}
		
	}
}
