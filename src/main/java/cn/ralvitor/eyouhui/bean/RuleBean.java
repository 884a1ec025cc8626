/*
 * Holds a name with jifen and xianzhi strings and converts them to and from a flat JSON object
 * with those three keys; RuleListBean embeds that text for each rule.
 */
package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleBean extends BaseBean{
	private String name="";
	private String jifen = "";
	private String xianzhi = "";
	public String getJifen() {
		return jifen;
	}
	public void setJifen(String jifen) {
		this.jifen = jifen;
	}
	public String getXianzhi() {
		return xianzhi;
	}
	public void setXianzhi(String xianzhi) {
		this.xianzhi = xianzhi;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", this.name);
			obj.put("jifen", this.jifen);
			obj.put("xianzhi", this.xianzhi);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return obj.toString();
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		// Null input changes nothing; a missing key stops reading there, so fields read before it
		// keep their new values and the rest keep their old ones.
		if(dataStringFromCacheDatabase!=null){
			try {
				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.name = obj.getString("name");
				this.jifen = obj.getString("jifen");
				this.xianzhi = obj.getString("xianzhi");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	
}
