/*
 * Fetches a page of collected coupons as XML, parses it into a CouponListBean and caches first
 * pages under the key given to the constructor. getMsgFromNetwork posts to a fixed endpoint and
 * parses with a new GetCouponListHandler, and getMsgFromCacheDB rebuilds a list from the cached
 * string under that key. getMsgDBandNetwork returns the cached list at once when there is one and
 * refreshes it on a background thread; otherwise it fetches on the caller's thread.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetCollectListParser extends DataToObject {

	private Context c;
	/**
	 * Used both to read the cache and to tag page-one results before they are stored, so reads and
	 * writes meet under the same key.
	 */
	private String cacheKey;

	// 获取收藏列表
	public GetCollectListParser(Context ctx, String key) {
		super(ctx);
		c = ctx;
		cacheKey = key;
	}

	@Override
	public CouponListBean getMsgFromNetwork(Handler handler, String url,
			String postData) throws Exception {
		InputStream in = NetManager.getInstance(c).dopostAsInputStream(
				"http://coupons.example/ApiManager?", postData);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GetCouponListHandler couponListHandler = implXmlHander();
		SAXParser parser = factory.newSAXParser();
		parser.parse(in, couponListHandler);
		CouponListBean listBean = couponListHandler.getResult();
		// Only page one is cached, whatever its status; later pages are returned without touching
		// the cache.
		if (listBean.getCurrent() == 1) {
			listBean.setCacheKey(cacheKey);
			couponListHandler.storeDataBean(listBean);
		}
		return listBean;
	}

	@Override
	public CouponListBean getMsgFromCacheDB(Handler handler, String url,
			String postData) throws Exception {
		DBManager db = DBManager.open(c);
		Cursor cur = db.getCache(cacheKey);
		CouponListBean listBean = new CouponListBean();
		if (cur != null && cur.moveToFirst()) {
			listBean.stringToBean(cur.getString(2));
			cur.close();
		} else {
			cur.close();
			listBean = null;
		}
		return listBean;
	}

	@Override
	public CouponListBean getMsgDBandNetwork(final Handler handler,
			final String url, final String postData) throws Exception {
		CouponListBean listBean = null;
		// 如果有数据缓存，先返回缓存，再开线程从网络更新
		if ((listBean = getMsgFromCacheDB(handler, url, postData)) == null) {
			listBean = getMsgFromNetwork(handler, url, postData);
		} else {
			new Thread() {

				@Override
				public void run() {
					CouponListBean list = null;
					try {
						list = getMsgFromNetwork(handler, url, postData);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The refresh is reported, with arg1 50, only when it produced a bean with a
					// non-null list and a Handler was given; failures are just printed.
					if (handler != null && list != null
							&& list.list != null) {
						Message msg = new Message();
						msg.arg1 = 50;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}

		return listBean;
	}

	class GetCouponListHandler extends XmlHandlerBase {

		private StringBuffer buffer;
		private CouponBean bean;
		private CouponListBean listBean;

		public GetCouponListHandler(Context c) {
			super(c);
			listBean = new CouponListBean();
			buffer = new StringBuffer();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// A value reading exactly null or NULL is emptied here, so the matching field is set
			// to an empty string.
			buffer.append(new String(ch, start, length).trim());
			if (buffer.toString().equals("null") || buffer.toString().equals("NULL")) {
				buffer.delete(0, buffer.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("status".equals(localName)) {
				listBean.setStatus(Integer.parseInt(buffer.toString()));
			} else if ("couponid".equals(localName)) {
				bean.setId(buffer.toString());
			} else if ("iscanuse".equals(localName)) {
				bean.setIsCanUse(buffer.toString());
			} else if ("name".equals(localName)) {
				bean.setName(buffer.toString());
			} else if ("icon_small".equals(localName)) {
				bean.setIcon_small(buffer.toString());
			} else if ("icon_big".equals(localName)) {
				bean.setIcon_big(buffer.toString());
			} else if ("image".equals(localName)) {
				bean.setImage(buffer.toString());
			} else if ("desc".equals(localName)) {
				bean.setDesc(buffer.toString());
			} else if ("shoptype".equals(localName)) {
				bean.setShopType(buffer.toString());
			} else if ("linkUrl".equals(localName)) {
				bean.setLinkUrl(buffer.toString());
			} else if ("fav".equals(localName)) {
				// 如果优惠券商家类型为offline，清空描述
				if (bean.getShopType().equals("offline")) {
					bean.setDesc("");
				}
				// Each coupon is added when fav closes, after its child elements have filled it
				// in.
				listBean.list.add(bean);
			}
			buffer.delete(0, buffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Page number and total come from attributes of page; a missing attribute makes
			// Integer.valueOf throw and ends the parse.
			if ("page".equals(localName)) {
				listBean.setCurrent(Integer
						.valueOf(attributes.getValue("current")));
				listBean.setTotal(Integer.valueOf(attributes.getValue("total")));
			} else if ("fav".equals(localName)) {
				bean = new CouponBean();
				// Every parsed coupon is marked as collected with the value 1.
				bean.setIsCollected("1");
			} else if ("timeline".equals(localName)) {
				// start and end are millisecond timestamps formatted as yyyy-MM-dd in the device's
				// default time zone; an empty attribute gives an empty date.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					if (attributes.getValue("start").equals("")) {
						bean.setStart("");
					} else {
						bean.setStart((format.format(new Date(Long
								.valueOf(attributes.getValue("start"))))));
					}
					if (attributes.getValue("end").equals("")) {
						bean.setEnd("");
					} else {
						bean.setEnd(format.format(new Date(Long
								.valueOf(attributes.getValue("end")))));
					}
				} catch (Exception e) {
					// Any failure, such as a non-numeric timestamp or a missing attribute, clears
					// both dates, including a start that was already formatted.
					bean.setStart("");
					bean.setEnd("");
				}

			}
		}

		@Override
		public CouponListBean getResult() {
			return listBean;
		}
		
		public int getStatus(){
			return listBean.getStatus();
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return Store.getInstance(c).store2CacheDB(dataObject);
		}

	}

	@Override
	public GetCouponListHandler implXmlHander() {
		return new GetCouponListHandler(c);
	}
}
