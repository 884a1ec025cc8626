/*
 * Holds one gift's text and number fields, converts them to a flat JSON object and back, and
 * carries an optional decoded image in the public bmp field. num, cost and type are ints:
 * beanToString puts them as JSON numbers and stringToBean reads them with getInt, which also
 * accepts a stored string of digits such as "12". Keys and order match between the two methods.
 * stime can be set and round-tripped but has no getter.
 */
package cn.ralvitor.eyouhui.bean;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single gift. GiftListBean stores each one as its own JSON string inside its "list" array;
 * bmp is not stored, so a gift read back from the cache has no bitmap.
 */
public class GiftBean extends BaseBean{
	private String id = "";
	private String name = "";
	private String icon = "";
	private String desc = "";
	/**
	 * num, cost and type start at 0 until they are set or read from a stored string.
	 */
	private int num = 0;
	private int cost = 0;
	private String stime = "";
	private String etime = "";
	private int type = 0;
	public Bitmap bmp = null;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getCost() {
		return cost;
	}
	public void setCost(int cost) {
		this.cost = cost;
	}
	public void setStime(String stime) {
		this.stime = stime;
	}
	public String getEtime() {
		return etime;
	}
	public void setEtime(String etime) {
		this.etime = etime;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * The reference stays set after recycling. Do not draw bmp after this call.
	 */
	public void recycleBitMap() {
		// The null check lets this run on a gift whose image was never loaded, such as one read
		// back from the cache.
		if (this.bmp!=null) {
			this.bmp.recycle();
		}
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.id);
			obj.put("name", this.name);
			obj.put("icon", this.icon);
			obj.put("desc", this.desc);
			obj.put("num", this.num);
			obj.put("cost", this.cost);
			obj.put("stime", this.stime);
			obj.put("etime", this.etime);
			obj.put("type", this.type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		// Null input leaves the fields unchanged. A missing key stops the read, and fields already
		// read keep their new values.
		if(dataStringFromCacheDatabase!=null){
			try {
				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.id = obj.getString("id");
				this.name = obj.getString("name");
				this.icon = obj.getString("icon");
				this.desc = obj.getString("desc");
				// getInt also fails on a non-numeric value, which stops the read here just as a
				// missing key would.
				this.num = obj.getInt("num");
				this.cost = obj.getInt("cost");
				this.stime = obj.getString("stime");
				this.etime = obj.getString("etime");
				this.type = obj.getInt("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
