package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of adding or removing a favourite. status is kept as text.
 */
public class CollectStatusBean extends BaseBean{
	private String status = "";
	private String error = "";
	private String success = "";

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", this.status);
			obj.put("error", this.error);
			obj.put("success", this.success);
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
				this.error = obj.getString("error");
				this.success = obj.getString("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
