/*
 * Holds one exchange order's six text fields and converts them to a flat JSON object and back, so
 * each order can be kept as one string. Every field, costjifen and date included, is text, so the
 * stored form carries them as JSON strings and getString reads them back as written. Both methods
 * use the same keys in the same order, and a key renamed on one side only makes the read stop at
 * it.
 */
package cn.ralvitor.eyouhui.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single exchange order. ExchangeListBean stores each one as its own JSON string inside its "list" array.
 */
public class ExchangedBean extends BaseBean{
	private String orderid = "";
	private String productname = "";
	private String state = "";
	private String username = "";
	private String costjifen = "";
	private String date = "";

	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getProductname() {
		return productname;
	}
	public void setProductname(String productname) {
		this.productname = productname;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getCostjifen() {
		return costjifen;
	}
	public void setCostjifen(String costjifen) {
		this.costjifen = costjifen;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("orderid", this.orderid);
			obj.put("productname", this.productname);
			obj.put("state", this.state);
			obj.put("username", this.username);
			obj.put("costjifen", this.costjifen);
			obj.put("date", this.date);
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
				// Text that is not a JSON object throws here, before any field changes, so the
				// order keeps its old values.
				JSONObject obj = new JSONObject(dataStringFromCacheDatabase);
				this.orderid = obj.getString("orderid");
				this.productname = obj.getString("productname");
				this.state = obj.getString("state");
				this.username = obj.getString("username");
				this.costjifen = obj.getString("costjifen");
				this.date = obj.getString("date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Returns this even after a failed read, so callers cannot tell a partial read from a full
		// one.
		return this;
	}
}
