/*
 * Keeps one application-wide instance that writes a bean's string form to the cache table under
 * the bean's cache key, replacing the old row.
 */
package cn.ralvitor.eyouhui.storage;

import android.content.Context;

import cn.ralvitor.eyouhui.bean.BaseBean;
import cn.ralvitor.eyouhui.manager.DBManager;

/**
 * 缓存存储类，把bean按缓存key写入数据库
 */
public class Store {
	private static Store instance = null;
	private Context context;

	private Store(Context ctx) {
		this.context = ctx;
	}

	public synchronized static Store getInstance(Context ctx) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold an Activity alive.
			instance = new Store(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 写入缓存，替换该key原有的行
	 */
	public synchronized boolean store2CacheDB(BaseBean bean) {
		try {
			DBManager db = DBManager.open(context);
			db.deleteCache(bean.getCacheKey());
			db.insertToCache(bean.getCacheKey(), bean.beanToString(), System.currentTimeMillis());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
