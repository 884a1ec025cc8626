/*
 * Holds one page of coupons with status, current and total counters, and turns it into a JSON
 * string and back. Unlike the other list beans, it writes each CouponBean field by field as a
 * nested JSON object rather than as a string. The thirteen keys written in beanToString are the
 * ones read in stringToBean, so a key changed on one side must change on the other.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListBean extends BaseBean {
	private String cacheKey = "getCouponList";
	private int status;
	/**
	 * Both counters stay 0 until set or parsed.
	 */
	private int current = 0;
	private int total = 0;
	public ArrayList<CouponBean> list = new ArrayList<CouponBean>();

	/**
	 * Passes the call to every coupon in the list.
	 */
	public void recycleBitMap() {
		for (CouponBean bean : list) {
			bean.recycleBitMap();
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public String beanToString() {

		JSONObject json = new JSONObject();
		try {
			json.put("status", status);
			json.put("current", current);
			json.put("total", total);
			JSONArray array = new JSONArray();
			for (CouponBean bean : list) {
				// One nested object per coupon, using the same keys that stringToBean reads.
				JSONObject obj = new JSONObject();
				obj.put("couponid", bean.getId());
				obj.put("name", bean.getName());
				obj.put("icon_small", bean.getIcon_small());
				obj.put("icon_big", bean.getIcon_big());
				obj.put("image", bean.getImage());
				obj.put("desc", bean.getDesc());
				obj.put("shoptype", bean.getShopType());
				obj.put("linkUrl", bean.getLinkUrl());
				obj.put("fanli", bean.getFanli());
				obj.put("start", bean.getStart());
				obj.put("end", bean.getEnd());
				obj.put("iscollected", bean.getIsCollected());
				obj.put("iscanuse", bean.getIsCanUse());
				array.put(obj);
			}
			json.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		try {
			// There is no null check and the list is not cleared, so a second call adds its
			// coupons after those already held.
			JSONObject json = new JSONObject(dataStringFromCacheDatabase);
			this.status = json.getInt("status");
			this.current = json.getInt("current");
			this.total = json.getInt("total");
			JSONArray array = json.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				CouponBean bean = new CouponBean();
				// Any missing key throws and ends the loop, and coupons parsed before that point
				// stay in the list.
				bean.setId(array.getJSONObject(i).getString("couponid"));
				bean.setName(array.getJSONObject(i).getString("name"));
				bean.setIcon_small(array.getJSONObject(i).getString("icon_small"));
				bean.setDesc(array.getJSONObject(i).getString("desc"));
				bean.setIcon_big(array.getJSONObject(i).getString("icon_big"));
				bean.setImage(array.getJSONObject(i).getString("image"));
				bean.setShopType(array.getJSONObject(i).getString("shoptype"));
				bean.setLinkUrl(array.getJSONObject(i).getString("linkUrl"));
				bean.setFanli(array.getJSONObject(i).getString("fanli"));
				bean.setStart(array.getJSONObject(i).getString("start"));
				bean.setEnd(array.getJSONObject(i).getString("end"));
				bean.setIsCollected(array.getJSONObject(i).getString("iscollected"));
				bean.setIsCanUse(array.getJSONObject(i).getString("iscanuse"));
				list.add(bean);
			}
			// Returns null after a successful parse, so callers read the result from this bean's
			// fields, not from the return value.
			return null;
		} catch (Exception e) {

		}
		// Reached only after an exception, which is swallowed without logging; counters parsed
		// before the failure keep their new values.
		return null;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
