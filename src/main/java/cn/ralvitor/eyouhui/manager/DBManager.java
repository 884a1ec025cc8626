/*
 * Keeps the app's local SQLite data in etouch.db: a keyed cache of text content with timestamps,
 * and three short histories of contact details. open creates one shared instance whose helper
 * creates or upgrades the schema, and every method then uses that writable database. close
 * releases the database and helper and clears the instance. Each history keeps at most five rows
 * by deleting its oldest row before an insert, and reads return the newest first.
 */
package cn.ralvitor.eyouhui.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.eyouhui.bean.AddressBean;
import cn.ralvitor.eyouhui.bean.AddressPaypalBean;

import java.util.ArrayList;

public class DBManager {
	private static final String DATABASE_NAME = "etouch.db";
	/**
	 * Raising this number runs onUpgrade, which drops every table, so all cached content and saved
	 * addresses are lost.
	 */
	private static final int DATABASE_VERSION = 5;

	private static DBManager dbManager = null;
	private final Context context;
	private static DatabaseHelper DBHelper = null;
	private static SQLiteDatabase db = null;
	
	private DBManager(Context ctx) {
		this.context = ctx; 
		// Only builds the helper; the database itself is obtained in open.
		DBHelper = new DatabaseHelper(context);	
	}
 
	// 打开数据库，返回数据库操作类实例
	public synchronized static DBManager open(Context ctx) throws SQLException {
		if (dbManager == null) {
			dbManager = new DBManager(ctx);
			// getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version
			// is lower, before any query can run.
			db = DBHelper.getWritableDatabase();
		}
		return dbManager;
	}

	// 关闭数据库
	public void close() {	
		// Closing clears only the instance; the static db and helper still refer to closed objects
		// until the next open replaces them.
		if (db != null){
			db.close();
		}
		if(DBHelper != null){
			DBHelper.close();
		}
		if(dbManager != null)
			dbManager = null;
	}

	// 常用浏览商家数据的缓存列表
	static class historyCache {
		/**
		 * Create_table reads TableName, which is declared below; both are compile-time constants,
		 * so the order of declaration does not matter.
		 */
		public static final String Create_table = "create table "+ historyCache.TableName + "(id integer primary key autoincrement, IdKey text not null , content text not null,date long not null );";	
		public static final String TableName = "historyCache"; 
		public static final String KEY_ROWId = "id";
		/**
		 * IdKey is not declared unique, so several rows may share a key.
		 */
		public static final String KEY_IdKey = "IdKey";
		public static final String KEY_content = "content";
		public static final String KEY_date = "date";

		public static final String[] columns= new String[] {KEY_ROWId,KEY_IdKey,KEY_content,KEY_date};
	}
	
	static class historyAddress {
		public static final String Create_table = "create table "+ historyAddress.TableName + "(id integer primary key autoincrement, address text not null,addr_email text not null,addr_name text not null,addr_phone text not null);";	
		public static final String TableName = "historyAddress"; 
		public static final String KEY_ADDR = "address";
		public static final String KEY_EMAIL = "addr_email";
		public static final String KEY_NAME = "addr_name";
		public static final String KEY_PHONE = "addr_phone";
		
		public static final String[] columns= new String[] {"id",KEY_ADDR,KEY_EMAIL,KEY_NAME,KEY_PHONE};
	}
	
	static class historyThreeAddress {
		public static final String Create_table = "create table "+ historyThreeAddress.TableName + "(id integer primary key autoincrement, addr_email text not null,addr_name text not null,addr_phone text not null);";	
		public static final String TableName = "historyThreeAddress"; 
		public static final String KEY_EMAIL = "addr_email";
		public static final String KEY_NAME = "addr_name";
		public static final String KEY_PHONE = "addr_phone";
		
		public static final String[] columns= new String[] {"id",KEY_EMAIL,KEY_NAME,KEY_PHONE};
	}
	
	static class paypalAddress {
		public static final String Create_table = "create table "+ paypalAddress.TableName + "(id integer primary key autoincrement, paypalr_name text not null,paypal_email text not null);";	
		public static final String TableName = "paypalAddress"; 
		public static final String KEY_NAME = "paypalr_name";
		public static final String KEY_EMAIL = "paypal_email";
		public static final String[] columns= new String[] {"id",KEY_NAME,KEY_EMAIL};
	}
	

	/**
	 * 将数据插入到历史缓存列表
	 */
	public void insertToCache(String IdKey,String content,long date) {
		ContentValues cv = new ContentValues();
		cv.put(historyCache.KEY_IdKey, IdKey);
		cv.put(historyCache.KEY_content, content);
		cv.put(historyCache.KEY_date, date);
		// There is no check for an existing row with the same IdKey; calling this twice adds two
		// rows, and updateToCache is the way to change an existing entry.
		db.insert(historyCache.TableName, null, cv);
	}
	
	/**
	 * Rewrites every row whose IdKey matches; when none match, nothing is written, so a new key
	 * has to go through insertToCache.
	 */
	public void updateToCache(String IdKey,String content,long date) {
		ContentValues cv = new ContentValues();
		cv.put(historyCache.KEY_IdKey, IdKey);
		cv.put(historyCache.KEY_content, content);
		cv.put(historyCache.KEY_date, date);
		// LIKE treats % and _ in the key as wildcards, so a key containing them can touch other
		// rows; the same holds for getCache and deleteCache.
		db.update(historyCache.TableName, cv, historyCache.KEY_IdKey+" LIKE ? " ,new String[]{IdKey});
	}

	/**
	 * 按IdKey查询历史缓存列表
	 */
	public synchronized Cursor getCache(String IdKey) {
		// The caller owns the returned cursor and must close it.
		Cursor cur = db.query(historyCache.TableName, historyCache.columns,historyCache.KEY_IdKey+" LIKE ? " ,new String[]{IdKey},null,null,null);
		return cur;
	}

	/**
	 * 删除历史缓存列表数据
	 */
	public void deleteCache(String IdKey) {
		db.delete(historyCache.TableName, historyCache.KEY_IdKey+" LIKE ? " ,new String[]{IdKey});
	}

	/**
	 * 将地址插入到列表
	 */
	public void insertAddr(AddressBean addrbean) {
		ContentValues cv = new ContentValues();
		cv.put(historyAddress.KEY_ADDR, addrbean.getAddr());
		cv.put(historyAddress.KEY_EMAIL, addrbean.getEmail());
		cv.put(historyAddress.KEY_NAME, addrbean.getName());
		cv.put(historyAddress.KEY_PHONE, addrbean.getPhone());
		
		// Rows come oldest first, so after the first moveToNext the cursor sits on the smallest
		// id.
		Cursor cur = db.query(historyAddress.TableName, historyAddress.columns,null,null,null,null,"id asc");
		
		if(cur != null)
		{
			if (cur.moveToNext())
			{
				// A count above 4 means five or more rows. With five stored, the oldest is deleted
				// and the insert brings the total back to five, so the history stays at five. Only
				// one row is removed per call.
				if(cur.getCount() > 4)
				{
					String oldestId = cur.getString(cur.getColumnIndex("id"));
					db.delete(historyAddress.TableName, " id='"+oldestId+"'", null);
				}
			}
		}
		cur.close();
		// Inserting after the trim means the new row is never the one deleted.
		db.insert(historyAddress.TableName, null, cv);
	}
	
	/**
	 * 将地址插入到列表
	 */
	public void insertThreeAddr(AddressBean addrbean) {
		ContentValues cv = new ContentValues();
		cv.put(historyThreeAddress.KEY_EMAIL, addrbean.getEmail());
		cv.put(historyThreeAddress.KEY_NAME, addrbean.getName());
		cv.put(historyThreeAddress.KEY_PHONE, addrbean.getPhone());
		
		Cursor cur = db.query(historyThreeAddress.TableName, historyThreeAddress.columns,null,null,null,null,"id asc");
		
		if(cur != null)
		{
			if (cur.moveToNext())
			{
				if(cur.getCount() > 4)
				{
					String oldestId = cur.getString(cur.getColumnIndex("id"));
					db.delete(historyThreeAddress.TableName, " id='"+oldestId+"'", null);
				}
			}
		}
		cur.close();
		db.insert(historyThreeAddress.TableName, null, cv);
	}
	
    /**
     * 查询历史地址
     */
    public ArrayList<AddressBean> getHistoryAddr() 
    {
    	ArrayList<AddressBean> addrlist = new ArrayList<AddressBean>();
    	// Ordered by id descending, so the newest address comes first in the list.
    	Cursor cur = db.query(historyAddress.TableName, historyAddress.columns,null,null,null,null, "id desc");
		if(cur != null)
		{
			if (cur.moveToFirst())
			{
				do{
					AddressBean addrbean = new AddressBean();
					addrbean.setAddr(cur.getString(cur.getColumnIndex("address")));
					addrbean.setEmail(cur.getString(cur.getColumnIndex("addr_email")));
					addrbean.setName(cur.getString(cur.getColumnIndex("addr_name")));
					addrbean.setPhone(cur.getString(cur.getColumnIndex("addr_phone")));
					addrlist.add(addrbean);
				}while (cur.moveToNext());
			}
		}
		cur.close();
    	return addrlist;
    }
    
    /**
     * 查询历史地址
     */
    public ArrayList<AddressBean> getThreeHistoryAddr() 
    {
    	ArrayList<AddressBean> addrlist = new ArrayList<AddressBean>();
    	// Same as getHistoryAddr but without the address column, so getAddr stays unset on these
    	// beans.
    	Cursor cur = db.query(historyThreeAddress.TableName, historyThreeAddress.columns,null,null,null,null, "id desc");
		if(cur != null)
		{
			if (cur.moveToFirst())
			{
				do{
					AddressBean addrbean = new AddressBean();
					addrbean.setEmail(cur.getString(cur.getColumnIndex("addr_email")));
					addrbean.setName(cur.getString(cur.getColumnIndex("addr_name")));
					addrbean.setPhone(cur.getString(cur.getColumnIndex("addr_phone")));
					addrlist.add(addrbean);
				}while (cur.moveToNext());
			}
		}
		cur.close();
    	return addrlist;
    }
    
    /**
     * Applies the same five-row trim as insertAddr to paypalAddress; here the cursor is closed
     * only after the insert.
     */
    public void insertPaypalAddress(AddressPaypalBean bean){
    	ContentValues cv = new ContentValues();
		cv.put(paypalAddress.KEY_NAME, bean.getName());
		cv.put(paypalAddress.KEY_EMAIL, bean.getEmail());
		
		Cursor cur = db.query(paypalAddress.TableName, paypalAddress.columns,null,null,null,null,"id asc");
		
		if(cur != null)
		{
			if (cur.moveToNext())
			{
				if(cur.getCount() > 4)
				{
					String oldestId = cur.getString(cur.getColumnIndex("id"));
					db.delete(paypalAddress.TableName, " id='"+oldestId+"'", null);
				}
			}
		}

		db.insert(paypalAddress.TableName, null, cv);
		cur.close();
    }
    
    public ArrayList<AddressPaypalBean> getPaypalAddress(){
    	ArrayList<AddressPaypalBean> addrlist = new ArrayList<AddressPaypalBean>();
    	// Ordered by id descending, so the newest entry is first.
    	Cursor cur = db.query(paypalAddress.TableName, paypalAddress.columns,null,null,null,null, "id desc");
		if(cur != null)
		{
			if (cur.moveToFirst())
			{
				do{
					AddressPaypalBean addrbean = new AddressPaypalBean();
					addrbean.setName(cur.getString(cur.getColumnIndex("paypalr_name")));
					addrbean.setEmail(cur.getString(cur.getColumnIndex("paypal_email")));
					addrlist.add(addrbean);
				}while (cur.moveToNext());
			}
		}
		cur.close();
    	return addrlist;
    	
    }
    
	 /**
	  * Manages the schema of etouch.db: onCreate builds all four tables, and onUpgrade drops them
	  * and calls onCreate, so no upgrade keeps any data.
	  */
	 private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);			
		}
		
		/**
		 * （重载）数据表表创建
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(historyCache.Create_table); 
			db.execSQL(historyAddress.Create_table);
			db.execSQL(paypalAddress.Create_table);
			db.execSQL(historyThreeAddress.Create_table);
		}

		/**
		 * （重载）升级数据库所调用的方法
		 */		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
			db.execSQL("DROP TABLE IF EXISTS "+historyCache.TableName);
			db.execSQL("DROP TABLE IF EXISTS "+paypalAddress.TableName);
			db.execSQL("DROP TABLE IF EXISTS "+historyAddress.TableName);
			db.execSQL("DROP TABLE IF EXISTS "+historyThreeAddress.TableName);
			// Rebuilding through onCreate makes the upgrade and the first install produce the same
			// schema.
			onCreate(db);
		}
	}
}
