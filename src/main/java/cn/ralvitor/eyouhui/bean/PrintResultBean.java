package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a print request. desc is "success" or "error"; sendStatus holds that element's text.
 */
public class PrintResultBean extends BaseBean{
	private int status = 0;
	private String sendStatus = "";
	private String desc = "";

	public void setStatus(int status) {
		this.status = status;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", this.status);
			obj.put("sendStatus", this.sendStatus);
			obj.put("desc", this.desc);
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
				this.sendStatus = obj.getString("sendStatus");
				this.desc = obj.getString("desc");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
