/*
 * Gives read access to a prebuilt city database file through one shared instance. open creates the
 * instance and opens the file from the app's files directory. The query methods then return
 * cursors over the city and province tables, and the caller must close each one. close releases
 * the database and clears the instance, so the next open reopens the file.
 */
package cn.ralvitor.eyouhui.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class CityManager {

	private static CityManager cityManager = null;
	private final Context context;
	private static SQLiteDatabase db = null;

	private CityManager(Context ctx) {
		this.context = ctx;
		// openDatabase without a create flag needs eyouhuicity.db to exist already; a missing file
		// makes it throw, so the file must be in place before the first open.
		db = SQLiteDatabase.openDatabase(this.context.getFilesDir()
				.getAbsolutePath()
				+ "/"
				+ "eyouhuicity.db", null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	// 打开数据库，返回数据库操作类实例
	public synchronized static CityManager open(Context ctx)
			throws SQLException {
		if (cityManager == null) {
			cityManager = new CityManager(ctx);
		}
		return cityManager;
	}

	// 关闭数据库
	public void close() {
		if (db != null) {
			db.close();
		}
		// Clearing the instance makes the next open build a new one and reopen the file.
		if (cityManager != null)
			cityManager = null;
	}

	/**
	 * 定义一个常用城市数据对象 sort越高显示靠前
	 */
	static class City {
		public static final String TableName = "city";
		public static final String KEY_cityId = "cityId";
		public static final String KEY_cityName = "cityName";
		public static final String KEY_proId = "proId";
		public static final String KEY_IsHotCity = "isHotCity";
		public static final String KEY_sort = "sort";
		/**
		 * Column order matters: index 0 is cityId and index 2 is proId, so cursors from the city
		 * queries can be read by position.
		 */
		public static final String[] columns = new String[] { KEY_cityId,
				KEY_cityName, KEY_proId, KEY_IsHotCity, KEY_sort };
	}

	static class Province {
		public static final String TableName = "province";
		public static final String KEY_proId = "proId";
		public static final String KEY_ProName = "proName";
		public static final String KEY_sort = "sort";
		public static final String[] columns = new String[] { KEY_proId,
				KEY_ProName, KEY_sort };
	}

	/**
	 * 根据是否常用城市查询城市表
	 */
	public Cursor getHotCity() {
		// Hot cities are rows whose isHotCity equals '1', with the highest sort first.
		return db.query(City.TableName, City.columns, City.KEY_IsHotCity + "=?",
				new String[] { "1" }, null, null, City.KEY_sort + " DESC");
	}

	/**
	 * 查询省份表
	 */
	public Cursor getAllProvince() {
		return db.query(Province.TableName, Province.columns, null, null, null,
				null, Province.KEY_sort + " DESC");
	}

	/**
	 * 按provinceId查询城市表（获得该省下的所有城市）
	 */
	public Cursor getAllCityByProId(int proId) {
		return db.query(City.TableName, City.columns, City.KEY_proId + "=?",
				new String[] { String.valueOf(proId) }, null, null,
				City.KEY_sort + " DESC");
	}

	/**
	 * 按cityName查询城市表
	 */
	public Cursor getCityByCityName(String cityName) {
		// LIKE treats the argument as a pattern, so % or _ act as wildcards; without them it
		// matches the whole name, ignoring ASCII case.
		return db.query(City.TableName, City.columns, City.KEY_cityName
				+ " like ?", new String[] { cityName }, null, null, null);
	}

	/**
	 * 根据省份名得到省份Id，未找到时返回0
	 */
	public int getProIdByProName(String proName) {
		Cursor cur = db.query(Province.TableName, Province.columns,
				Province.KEY_ProName + "=?", new String[] { proName }, null, null,
				null);
		int proId = 0;
		// Index 0 is proId because it comes first in Province.columns; with no matching row proId
		// stays 0, and if names repeat only the first match counts.
		if (cur.moveToFirst())
			proId = cur.getInt(0);
		cur.close();
		return proId;
	}

	/**
	 * 根据城省ID得到其名称
	 */
	public Cursor getProNameById(int proId) {
		return db.query(Province.TableName, Province.columns, Province.KEY_proId
				+ "=?", new String[] { String.valueOf(proId) }, null, null,
				null);
	}

	/**
	 * 根据城市ID获得城市名
	 */
	public Cursor getCityNameById(int cityId) {
		return db.query(City.TableName, City.columns, City.KEY_cityId + "=?",
				new String[] { String.valueOf(cityId) }, null, null, null);
	}

}
