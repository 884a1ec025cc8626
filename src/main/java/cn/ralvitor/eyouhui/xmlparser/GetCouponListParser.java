/*
 * Downloads one page of coupons and parses it into a CouponListBean. Only the network path works:
 * the cache and combined methods return null, and storeDataBean returns false, so nothing is
 * cached. The handler builds a CouponBean per <coupon> element, reads the paging attributes from
 * <page>, and passes the timeline start and end through FormatParameters.changeTime.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.manager.NetManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 获得优惠券列表
 *
 */
public class GetCouponListParser extends DataToObject {
	private Context c;

	public GetCouponListParser(Context c) {
		super(c);
		this.c = c;
	}

	@Override
	public CouponListBean getMsgFromNetwork(Handler handler,String interfaceType, String data)
			throws Exception {
		InputStream in = NetManager.getInstance(c).dopostAsInputStream("http://coupons.example/ApiManager?", data);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GetCouponListHandler couponListHandler = implXmlHander();
		SAXParser parser = factory.newSAXParser();
		// parse runs the handler over the whole stream before getResult is read, so the result is
		// complete or an exception is thrown.
		parser.parse(in, couponListHandler);
		return couponListHandler.getResult();
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler,String interfaceType, String data)
			throws Exception {
		return null;
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler,String interfaceType, String data)
			throws Exception {
		return null;
	}

	@Override
	public GetCouponListHandler implXmlHander() {
		return new GetCouponListHandler(c);
	}
	
	class GetCouponListHandler extends XmlHandlerBase{
		private CouponBean bean;
		private CouponListBean listBean = new CouponListBean();
		private StringBuffer buffer = new StringBuffer();
		
		public GetCouponListHandler(Context c) {
			super(c);
		}

		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			buffer.append(new String(ch,start,length).trim());
			// Text that reads only "null" or "NULL" is treated as empty.
			if(buffer.toString().equals("null") || buffer.toString().equals("NULL")){
				buffer.delete(0,buffer.toString().length());
			} 
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if("status".equals(localName)){
				// The status text must be a number; an empty status makes parseInt throw and ends
				// the parse.
				listBean.setStatus(Integer.parseInt(buffer.toString()));
			}else if("couponid".equals(localName)){
				bean.setId(buffer.toString());
			}else if("iscanuse".equals(localName)){
				bean.setIsCanUse(buffer.toString());
			}else if("fanli".equals(localName)){
				bean.setFanli(buffer.toString());
			}else if("name".equals(localName)){
				bean.setName(buffer.toString());
			}else if("icon_small".equals(localName)){
				bean.setIcon_small(buffer.toString());
			}else if("icon_big".equals(localName)){
				bean.setIcon_big(buffer.toString());
			}else if("image".equals(localName)){
				bean.setImage(buffer.toString());
			}else if("desc".equals(localName)){
				bean.setDesc(buffer.toString());
			}else if("shoptype".equals(localName)){
				bean.setShopType(buffer.toString());
			}else if("linkUrl".equals(localName)){
				bean.setLinkUrl(buffer.toString());
			}else if("coupon".equals(localName)){
				// Coupons whose shop type is "offline" are added with an empty description.
				if(bean.getShopType().equals("offline")){
					bean.setDesc("");
				}
				listBean.list.add(bean);
			}
			// The buffer is reset after every end tag, so text never carries over into the next
			// element.
			buffer.delete(0,buffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if("page".equals(localName)){
				// Both page attributes are required; a missing or non-numeric value makes
				// Integer.valueOf throw.
				listBean.setCurrent(Integer.valueOf(attributes.getValue("current")));
				listBean.setTotal(Integer.valueOf(attributes.getValue("total")));
			}else if("coupon".equals(localName)){
				// Each <coupon> start makes a new bean, and the child elements and <timeline> fill
				// it in until </coupon> adds it to the list.
				bean = new CouponBean();
			}else if("timeline".equals(localName)){
				// The timeline element must sit inside a coupon, since it writes to the current
				// bean.
				bean.setStart(FormatParameters.changeTime(attributes.getValue("start")));
				bean.setEnd(FormatParameters.changeTime(attributes.getValue("end")));
			}
		}

		@Override
		public CouponListBean getResult() {
			return listBean;
		}

		@Override
		public boolean storeDataBean(BaseBean dataObject) {
			return false;
		}
		
	}
}
