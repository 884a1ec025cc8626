/*
 * Holds status, amount, uid and a list of RuleBean, and serializes them to one JSON object whose
 * list entries are each rule's own JSON text. stringToBean reverses this by handing each entry to
 * a fresh RuleBean, so RuleBean's format defines the list entries. The cache key defaults to
 * getRuleList and can be replaced per instance.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleListBean  extends BaseBean{
	private int status;
	private int amount;
	/**
	 * Returned by getCacheKey; setCahceKey changes it per instance, so two beans of this type can
	 * report different keys.
	 */
	private String cahceKey = "getRuleList";
	private String uid = "";
	public ArrayList<RuleBean> list = new ArrayList<RuleBean>();
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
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
			obj.put("status", this.status);
			obj.put("amount", this.amount);
			obj.put("uid", this.uid);

			JSONArray array = new JSONArray();
			for(RuleBean ruleBean :this.list){
				// Each rule is put as a JSON string, not a nested object. stringToBean parses it again
				// through RuleBean.stringToBean.
				array.put(ruleBean.beanToString());
			}
			obj.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		try {
			if (dataStringFromCacheDatabase != null) {
				this.list.clear();

				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.status = obj.getInt("status");
				this.amount = obj.getInt("amount");
				this.uid = obj.getString("uid");
				JSONArray array = obj.getJSONArray("list");

				for (int i = 0; i < array.length(); i++) {
					RuleBean bean = new RuleBean();
					// Calling toString on a string element gives that text back unchanged, and a
					// nested object would also yield its JSON text.
					bean.stringToBean(array.get(i).toString());
					this.list.add(bean);
				}
			}
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
