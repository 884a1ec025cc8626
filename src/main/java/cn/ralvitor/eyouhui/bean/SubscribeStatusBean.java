package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a subscribe request. status is kept as text.
 */
public class SubscribeStatusBean extends BaseBean{
	private String status = "";
	private String sucess = "";

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setSucess(String sucess) {
		this.sucess = sucess;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", this.status);
			obj.put("sucess", this.sucess);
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
				this.status = obj.getString("status");
				this.sucess = obj.getString("sucess");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
