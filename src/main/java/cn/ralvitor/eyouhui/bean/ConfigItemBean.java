/*
 * Holds one config entry's five text fields and converts them to a flat JSON object and back, so
 * each entry can be kept as one string. beanToString writes each field under a key matching its
 * name, and stringToBean reads those keys in the same order onto this instance and returns it.
 * sequence and icon take part in the round trip but can only be set from outside, since neither
 * has a getter.
 */
package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single config entry. ConfigBean stores each one as its own JSON string inside its "list" array.
 */
public class ConfigItemBean extends BaseBean{
	private String sequence = "";
	private String title = "";
	private String keyword = "";
	private String icon = "";
	private String type = "";

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String beanToString() {
		// Key names here must match those read back in stringToBean.
		JSONObject obj = new JSONObject();
		try {
			obj.put("sequence", this.sequence);
			obj.put("title", this.title);
			obj.put("keyword", this.keyword);
			obj.put("icon", this.icon);
			obj.put("type", this.type);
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
				// Text that is not a JSON object throws here, before any field changes.
				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.sequence = obj.getString("sequence");
				this.title = obj.getString("title");
				this.keyword = obj.getString("keyword");
				this.icon = obj.getString("icon");
				this.type = obj.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
