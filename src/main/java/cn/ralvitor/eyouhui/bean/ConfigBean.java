/*
 * Holds a config reply, made of a status, a client title and a list of ConfigItemBean, and turns
 * it into a JSON string and back. Items are nested as their own serialized strings, the same way
 * the ad, gift and exchange lists store theirs.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBean extends BaseBean {
	private int status;
	private String clienttitle = "";
	private String cacheKey = "configBean";
	public ArrayList<ConfigItemBean> list = new ArrayList<ConfigItemBean>();

	public int getStatus() {
		return status;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The title is stored under the JSON key "clienttitle".
	 */
	public String getTitle() {
		return clienttitle;
	}

	public void setTitle(String title) {
		this.clienttitle = title;
	}

	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			obj.put("clienttitle", clienttitle);
			JSONArray array = new JSONArray();
			for (ConfigItemBean bean : list) {
				// Each item is stored as a string, and reading converts each element back with
				// toString.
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
				list.clear();
				JSONObject obj = new JSONObject(data);
				status = obj.getInt("status");
				// getString throws when "clienttitle" is missing. In that case status is already
				// set and the cleared list stays empty.
				clienttitle = obj.getString("clienttitle");
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					ConfigItemBean bean = new ConfigItemBean();
					bean.stringToBean(array.get(i).toString());
					list.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
