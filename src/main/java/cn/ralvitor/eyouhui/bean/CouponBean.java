/*
 * Holds one coupon as text fields from the server plus three view-side fields: selectNum, the
 * select flag and a decoded small image in smllMap. Everything except the image goes through
 * getters and setters, while smllMap is a public field that callers set and read directly. Text
 * fields start as empty strings, so getters return "" rather than null for anything never set.
 * isCollected and isCanUse are kept as text, so callers compare strings rather than booleans.
 */
package cn.ralvitor.eyouhui.bean;

import android.graphics.Bitmap;

/**
 * This is not a BaseBean. It is cached only through CouponListBean, which leaves smllMap, select
 * and selectNum out.
 */
public class CouponBean{
	private String id = "";
	private String name = "";
	private String icon_small = "";
	private String icon_big = "";
	private String image = "";
	private String desc = "";
	private String shopType = "";
	private String linkUrl = "";
	private String fanli = "";
	private String start = "";
	private String end = "";
	private String isCollected = "";
	private String isCanUse = "";
	/**
	 * selectNum starts at 0 and select at false, so a new coupon is unselected until a caller sets
	 * them.
	 */
	private int selectNum = 0;
	private boolean select = false;
	public Bitmap smllMap = null;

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
	public String getIcon_small() {
		return icon_small;
	}
	public void setIcon_small(String icon_small) {
		this.icon_small = icon_small;
	}
	public String getIcon_big() {
		return icon_big;
	}
	public void setIcon_big(String icon_big) {
		this.icon_big = icon_big;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getShopType() {
		return shopType;
	}
	public void setShopType(String shopType) {
		this.shopType = shopType;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getFanli() {
		return fanli;
	}
	public void setFanli(String fanli) {
		this.fanli = fanli;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getIsCollected() {
		return isCollected;
	}
	public void setIsCollected(String isCollected) {
		this.isCollected = isCollected;
	}
	public String getIsCanUse() {
		return isCanUse;
	}
	public void setIsCanUse(String isCanUse) {
		this.isCanUse = isCanUse;
	}
	public int getSelectNum() {
		return selectNum;
	}
	public void setSelectNum(int selectNum) {
		this.selectNum = selectNum;
	}
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
	/**
	 * The reference stays set after recycling. Do not draw smllMap after this call.
	 */
	public void recycleBitMap() {
		// The null check lets this run on a coupon whose image was never loaded; calling it again
		// is harmless, since recycle on an already recycled Bitmap does nothing.
		if (this.smllMap!=null) {
			this.smllMap.recycle();
		}
	}
}
