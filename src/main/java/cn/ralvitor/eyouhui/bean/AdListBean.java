/*
 * Holds an ad list and a status code and turns them into a JSON string and back, for the cache
 * entry named by getCacheKey. Each AdBean goes into "list" as its own serialized string, and each
 * element's string is handed back to AdBean.stringToBean on reading.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdListBean extends BaseBean {
	private int status;
	public ArrayList<AdBean> adList = new ArrayList<AdBean>();
	private String cacheKey = "getAdList";

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			JSONArray array = new JSONArray();
			for (AdBean bean : adList) {
				// The array holds strings rather than nested objects, which is why reading calls
				// toString on each element.
				array.put(bean.beanToString());
			}
			obj.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	@Override
	public BaseBean stringToBean(String data) {
		try {
			if (data != null) {
				// Cleared first so that repeated parsing does not duplicate ads. Null input leaves
				// the bean unchanged, and a JSON error partway keeps the ads parsed so far.
				adList.clear();
				JSONObject obj = new JSONObject(data);
				status = obj.getInt("status");
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					AdBean bean = new AdBean();
					bean.stringToBean(array.get(i).toString());
					adList.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
