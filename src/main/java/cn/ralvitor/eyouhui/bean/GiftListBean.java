/*
 * Holds a list of GiftBean with a status code and turns it into a JSON string and back, each gift
 * nested as its own serialized string. recycleBitMap passes the call to every gift in the list.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListBean extends BaseBean {
	private int status;
	private String cahceKey = "getGiftList";
	public ArrayList<GiftBean> list = new ArrayList<GiftBean>();

	/**
	 * Calls recycleBitMap on every gift currently in the list.
	 */
	public void recycleBitMap() {
		for (GiftBean bean : list) {
			bean.recycleBitMap();
		}
	}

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
			for (GiftBean bean : list) {
				// Gifts are stored as strings, which reading turns back into beans through
				// GiftBean.stringToBean.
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
				// Cleared first so that reparsing replaces the gifts instead of adding to them.
				// Null input skips all parsing, and a JSON error keeps the gifts read before it.
				list.clear();
				JSONObject obj = new JSONObject(data);
				status = obj.getInt("status");
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					GiftBean bean = new GiftBean();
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
