/*
 * Carries one version record from the update server; beanToString and stringToBean round-trip
 * every field through a JSON object that uses the same key names as the fields.
 */
package etouch.update;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBean {

	// 应用名称
	public String appname = "";
	// 应用版本名称
	public String versionname = "";
	// 版本描述
	public String versiondescription = "";
	// 应用logo地址
	public String icon = "";
	// 应用截图1
	public String image1 = "";
	// 应用截图2
	public String image2 = "";
	// 应用的资源文件地址
	public String resoucreurl = "";
	// 简介
	public String detail = "";
	//内部版本
	public int vesioncode = -1;
	
	
	/**
	 * All puts share one try block, so a JSONException skips the remaining fields but still
	 * returns the text of the partial object.
	 */
	public String beanToString(){
		JSONObject obj = new JSONObject();
		try{
			obj.put("appname", appname);
			obj.put("versionname", versionname);
			obj.put("versiondescription", versiondescription);
			obj.put("icon", icon);
			obj.put("image1", image1);
			obj.put("image2", image2);
			obj.put("resoucreurl", resoucreurl);
			obj.put("detail", detail);
			obj.put("vesioncode", vesioncode);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Null input leaves the bean unchanged. A missing or mistyped key throws at that getter, so
	 * earlier fields are updated and later ones keep their old values. Returns this so a call can
	 * be chained.
	 */
	public UpdateBean stringToBean(String str){
		if(str != null){
			try {
				JSONObject obj = new JSONObject(str);
				appname = obj.getString("appname");
				versionname = obj.getString("versionname");
				versiondescription = obj.getString("versiondescription");
				icon = obj.getString("icon");
				image1 = obj.getString("image1");
				image2 = obj.getString("image2");
				resoucreurl = obj.getString("resoucreurl");
				detail = obj.getString("detail");
				vesioncode = obj.getInt("vesioncode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
