/*
 * Holds a status, paging counters current and total, and a list of ShopBean, and converts status
 * and list to and from JSON under the cache key getShopList by default. current and total are not
 * written, so a restored bean keeps whatever values it had. Each shop is copied field by field
 * into a flat object with lower-case keys, and stringToBean reads back the same keys.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListBean  extends BaseBean{
	private int status;
	private String cacheKey = "getShopList";
	private int    current = 0;
	private int    total = 0;

	public ArrayList<ShopBean> list = new ArrayList<ShopBean>();
	
	/**
	 * Recycles the bitmap of each shop in the list; shops without one are skipped by ShopBean.
	 */
	public void recycleBitMap(){
		for(ShopBean bean :this.list){
			bean.recycleBitMap();
		}
	}
	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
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
			JSONArray array = new JSONArray();
			for(ShopBean shopBean : this.list ){
				JSONObject obj = new JSONObject();
				// The inner catch keeps one failing shop from aborting the rest: that shop is left
				// out of the array and the others are still written.
				try {
					obj.put("id", shopBean.getId());
					obj.put("name", shopBean.getName());
					obj.put("iscanuse", shopBean.getIsCanUse());
					obj.put("fanli", shopBean.getFanli());
					// couponcount is written as a number and read back with getInt in stringToBean.
					obj.put("couponcount", shopBean.getCouponCount());
					obj.put("icon", shopBean.getIcon());
					obj.put("clickurl", shopBean.getClickurl());
					obj.put("issubscribe", shopBean.getIssubscribe());
					array.put(obj);
				}catch (JSONException e) {
					e.printStackTrace();
				}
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
			if (dataStringFromCacheDatabase != null) {
				// The list is emptied before parsing, so a bad entry leaves only the shops read
				// before it.
				this.list.clear();

				JSONObject json = new JSONObject(dataStringFromCacheDatabase);
				// status is read with getInt because beanToString writes it as a number.
				this.status = json.getInt("status");
				JSONArray array = json.getJSONArray("list");

				for (int i = 0; i < array.length(); i++) {
					ShopBean bean = new ShopBean();
					bean.setId(array.getJSONObject(i).getString("id"));
					bean.setName(array.getJSONObject(i).getString("name"));
					bean.setIsCanUse(array.getJSONObject(i).getString("iscanuse"));
					bean.setFanli(array.getJSONObject(i).getString("fanli"));
					bean.setCouponCount(array.getJSONObject(i).getInt("couponcount"));
					bean.setIcon(array.getJSONObject(i).getString("icon"));
					bean.setClickurl(array.getJSONObject(i).getString("clickurl"));
					bean.setIssubscribe(array.getJSONObject(i).getString("issubscribe"));

					this.list.add(bean);
				}
			}
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	public String getCacheKey() {
		return cacheKey;
	}
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	
}
