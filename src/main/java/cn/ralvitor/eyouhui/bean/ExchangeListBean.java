/*
 * Holds a list of ExchangedBean records with a status code and turns them into a JSON string and
 * back, each record nested as its own serialized string.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeListBean extends BaseBean {
	/**
	 * The field and its setter use the spelling cahceKey; getCacheKey returns this value in place
	 * of the base default.
	 */
	private String cahceKey = "getExchangeList";
	private int status;
	public ArrayList<ExchangedBean> list = new ArrayList<ExchangedBean>();

	@Override
	public String getCacheKey() {
		return cahceKey;
	}

	public void setCahceKey(String cahceKey) {
		this.cahceKey = cahceKey;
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
			for (ExchangedBean bean : list) {
				// Records go in as strings, so reading calls toString on each element.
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
				// Cleared before parsing so repeated calls do not duplicate records. Null input
				// leaves the bean unchanged, and a JSON error keeps the records read so far.
				list.clear();
				JSONObject obj = new JSONObject(data);
				status = obj.getInt("status");
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					ExchangedBean bean = new ExchangedBean();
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
