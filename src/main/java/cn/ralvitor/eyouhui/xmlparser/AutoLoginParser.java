/*
 * Posts the request body to a fixed API endpoint, SAX-parses the XML reply and returns an
 * AutoLoginBean filled from its status, uid, authkey, icon and nickName elements.
 * getMsgFromNetwork builds a fresh AutoLoginHandler through implXmlHander, feeds it the response
 * stream and returns the handler's bean without caching it. Both cache-backed lookups return null.
 * Inside the handler, startElement raises one boolean per recognised tag, characters writes text
 * into the matching bean field, and endElement lowers that flag again.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.AutoLoginBean;
import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.common.EtouchException;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.storage.Store;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AutoLoginParser extends DataToObject {

	Context c;

	public AutoLoginParser(Context ctx) {
		super(ctx);
		c = ctx;
	}

	@Override
	public BaseBean getMsgFromCacheDB(Handler handler, String url,
			String postData) throws Exception {
		// No cache is kept for login replies, so this lookup yields null.
		return null;
	}

	@Override
	public AutoLoginBean getMsgFromNetwork(Handler handler, String url,
			String postData) throws EtouchException.NetworkException, ParserConfigurationException, SAXException,
			IOException {
		NetManager mynetmanager = NetManager.getInstance(c);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The url and handler arguments are not used; postData goes to the fixed endpoint, and
		// network and parser exceptions propagate to the caller.
		InputStream inStream = mynetmanager.dopostAsInputStream("http://coupons.example/ApiManager?", postData);
		SAXParser parser = spf.newSAXParser();
		AutoLoginHandler autoLoginHandler = implXmlHander();
		// Parsing runs synchronously on the caller's thread, so getResult below sees the finished
		// bean.
		parser.parse(inStream, autoLoginHandler);
		
		return autoLoginHandler.getResult();
	}

	@Override
	public BaseBean getMsgDBandNetwork(Handler handler, String url,
			String postData) throws EtouchException.NetworkException, ParserConfigurationException, SAXException,
			IOException {
		return null;
	}

	class AutoLoginHandler extends XmlHandlerBase {
		private AutoLoginBean bean;
		private Context ctx;

		/**
		 * Text is routed by these flags, which are tested in the order status, uid, authkey, icon,
		 * nickName; if two were raised at once, only the first would receive text.
		 */
		private boolean isStatus = false;
		private boolean isUid = false;
		private boolean isAuthkey = false;
		private boolean isIcon = false;
		private boolean isNickName = false;

		public AutoLoginHandler(Context c) {
			super(c);
			bean = new AutoLoginBean();
			ctx = c;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("status")) {
				isStatus = true;
			} else if (localName.equals("uid")) {
				isUid = true;
			} else if (localName.equals("authkey")) {
				isAuthkey = true;
			} else if (localName.equals("icon")) {
				isIcon = true;
			} else if (localName.equals("nickName")) {
				isNickName = true;
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("status")) {
				isStatus = false;
			} else if (localName.equals("uid")) {
				isUid = false;
			} else if (localName.equals("authkey")) {
				isAuthkey = false;
			} else if (localName.equals("icon")) {
				isIcon = false;
			} else if (localName.equals("nickName")) {
				isNickName = false;
			}
		}

		/**
		 * Each call appends, since the parser may hand an element's text over in several parts.
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (isStatus) {
				bean.resultStatus += new String(ch, start, length);
			} else if (isUid) {
				bean.uid += new String(ch, start, length);
			} else if (isAuthkey) {
				bean.authKey += new String(ch, start, length);
			} else if (isIcon) {
				bean.icon += new String(ch, start, length);
			} else if (isNickName) {
				bean.nickName += new String(ch, start, length);
			}
		}

		public AutoLoginBean getResult() {
			return bean;
		}

		/**
		 * Ignores its argument and stores this handler's own bean; getMsgFromNetwork does not call
		 * it.
		 */
		public boolean storeDataBean(BaseBean dataObject) {
			return Store.getInstance(ctx).store2CacheDB(bean);
		}
	}

	public AutoLoginHandler implXmlHander() {
		return new AutoLoginHandler(c);
	}
}
