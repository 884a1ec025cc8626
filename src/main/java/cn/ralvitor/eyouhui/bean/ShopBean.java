/*
 * Plain holder for one shop's fields plus an optional loaded Bitmap; unlike the list beans it has
 * no JSON methods, and ShopListBean copies its string and count fields by hand.
 */
package cn.ralvitor.eyouhui.bean;

import android.graphics.Bitmap;

public class ShopBean {
	private String id = "";
	private String name="";
	private String clickurl = "";
	private String isCanUse = "";
	private int    couponCount = 0;
	private String icon = "";
	private String fanli = "";
	/**
	 * Public and not part of ShopListBean's JSON, so a restored shop starts with no bitmap.
	 */
	public Bitmap bitMap = null;
	
	private String issubscribe = "";

	
	public String getIssubscribe() {
		return issubscribe;
	}
	public void setIssubscribe(String issubscribe) {
		this.issubscribe = issubscribe;
	}
	public void recycleBitMap() {
		// After recycle the field still points to the bitmap, which Android no longer allows to be
		// drawn.
		if (this.bitMap!=null) {
			this.bitMap.recycle();
		}
	}
	public String getClickurl() {
		return clickurl;
	}

	public void setClickurl(String clickurl) {
		this.clickurl = clickurl;
	}
  	public String getFanli() {
		return fanli;
	}
	public void setFanli(String fanli) {
		this.fanli = fanli;
	}
	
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
	
	public String getIsCanUse() {
		return isCanUse;
	}
	public void setIsCanUse(String isCanUse) {
		this.isCanUse = isCanUse;
	}

	public int getCouponCount() {
		return couponCount;
	}
	public void setCouponCount(int couponCount) {
		this.couponCount = couponCount;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	

	
}
