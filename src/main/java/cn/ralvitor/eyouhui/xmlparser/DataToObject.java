/*
 * Base for request parsers: each subclass supplies a cache read, a network fetch, a combined
 * cache-then-network lookup returning a BaseBean, and a factory for its SAX handler; the
 * constructor keeps nothing.
 */
package cn.ralvitor.eyouhui.xmlparser;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.eyouhui.bean.BaseBean;

public abstract class DataToObject {
	
	public DataToObject(Context ctx) {

	}

	public abstract BaseBean getMsgFromCacheDB(Handler handler, String url,
			String postData) throws Exception;

	public abstract BaseBean getMsgFromNetwork(Handler handler, String url,
			String postData) throws Exception;

	public abstract BaseBean getMsgDBandNetwork(final Handler handler,
			final String url, final String postData) throws Exception;
	
	public abstract XmlHandlerBase implXmlHander();
}
