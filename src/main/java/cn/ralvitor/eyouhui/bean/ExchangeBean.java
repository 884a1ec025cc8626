package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a gift exchange. exchangeStatus is "success" or "error"; desc holds that element's text.
 */
public class ExchangeBean extends BaseBean{
	private int status = 0;
	private String desc = "";
	private String exchangeStatus = "";

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getExchangeStatus() {
		return exchangeStatus;
	}
	public void setExchangeStatus(String exchangeStatus) {
		this.exchangeStatus = exchangeStatus;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", this.status);
			obj.put("desc", this.desc);
			obj.put("exchangeStatus", this.exchangeStatus);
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
				this.status = obj.getInt("status");
				this.desc = obj.getString("desc");
				this.exchangeStatus = obj.getString("exchangeStatus");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
