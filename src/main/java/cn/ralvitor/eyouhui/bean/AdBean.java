/*
 * Holds one ad's six text fields and turns them into a flat JSON object and back, so that each ad
 * can be kept as one string. beanToString writes every field under a key equal to its name, and
 * stringToBean reads the same six keys in the same order onto this instance and returns it. Fields
 * start as empty strings, so an ad that was never filled serializes with empty values rather than
 * nulls.
 */
package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single ad. AdListBean stores each one as its own JSON string inside its "list" array.
 */
public class AdBean extends BaseBean{
	private String name = "";
	private String imageUrl = "";
	private String address = "";
	private String type = "";
	private String targetType = "";
	private String target = "";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTargetType() {
		return targetType;
	}
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	@Override
	public String beanToString() {
		// Key names here must stay identical to the ones stringToBean reads, or a round trip stops
		// at the first key that differs.
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", this.name);
			obj.put("imageUrl", this.imageUrl);
			obj.put("address", this.address);
			obj.put("type", this.type);
			obj.put("targetType", this.targetType);
			obj.put("target", this.target);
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
				// Text that is not a JSON object throws here, before any field is assigned, so the
				// bean keeps all its old values.
				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.name = obj.getString("name");
				this.imageUrl = obj.getString("imageUrl");
				this.address = obj.getString("address");
				this.type = obj.getString("type");
				this.targetType = obj.getString("targetType");
				this.target = obj.getString("target");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
