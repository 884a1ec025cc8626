/*
 * Holds a status, a total amount, and two lists of orders and records, and converts the whole set
 * to and from one JSON string stored under the cache key "recordList". beanToString writes status,
 * amount, and the two lists as arrays of flat objects; stringToBean clears both lists and rebuilds
 * them from the same keys, so a bean round-trips through its own output. Both directions copy the
 * order and record fields one by one, so a field added to OrderBean or RecordBean is lost unless
 * both methods are extended.
 */
package cn.ralvitor.eyouhui.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordListBean  extends BaseBean{
	private String status = "";
	private double amount = 0;
	
	/**
	 * Both lists are public and filled directly by callers; stringToBean empties them before
	 * refilling, so entries added earlier do not survive a restore.
	 */
	public ArrayList<RecordBean> recordList = new ArrayList<RecordBean>();
	public ArrayList<OrderBean> orderList = new ArrayList<OrderBean>();
	@Override
	public String getCacheKey() {
		return "recordList";
	}
	public  double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	
	@Override
	public String beanToString() {
		
		JSONObject obj = new JSONObject();
		// A JSONException stops the build at that point, and the object written so far is still
		// returned as text.
		try {
			obj.put("status", this.status);
			obj.put("amount", this.amount);
			JSONArray orderArray = new JSONArray();
			for(OrderBean orderBean :this.orderList){
				JSONObject jsonTmp = new JSONObject();
				jsonTmp.put("orderId",orderBean.getOrderId());
				jsonTmp.put("orderName",orderBean.getOrderName());
				jsonTmp.put("price",orderBean.getPrice());
				jsonTmp.put("fanxian",orderBean.getFanxian());
				jsonTmp.put("mall",orderBean.getMall());
				jsonTmp.put("orderState",orderBean.getOrderState());
				// The order date goes under "date", not "odate". stringToBean reads the same key, so
				// both places must change together.
				jsonTmp.put("date",orderBean.getOdate());
				orderArray.put(jsonTmp);
			}
			obj.put("orderList", orderArray);

			JSONArray recordArray = new JSONArray();
			for(RecordBean recordBean :this.recordList){
				JSONObject jsonTmp = new JSONObject();
				jsonTmp.put("alipay",recordBean.getAlipay());
				// The record amount is stored as "tamount". stringToBean reads it back under the same
				// key.
				jsonTmp.put("tamount",recordBean.getAmount());
				jsonTmp.put("state",recordBean.getState());
				jsonTmp.put("tdate",recordBean.getTdate());
				recordArray.put(jsonTmp);
			}
			obj.put("recordList", recordArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return obj.toString();
	}

	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		if(dataStringFromCacheDatabase!=null){
			// Lists are cleared before parsing, so if a key is missing the lists keep only the
			// entries added before the failure, and status or amount may already hold new values.
			this.recordList.clear();
			this.orderList.clear();
			try {
				JSONObject json = new JSONObject(dataStringFromCacheDatabase);
				this.status = json.getString("status");
				this.amount = json.getDouble("amount");
				JSONArray orderArray = json.getJSONArray("orderList");
				JSONArray recordArray= json.getJSONArray("recordList");		

				for (int i = 0; i < orderArray.length(); i++) {
					OrderBean bean = new OrderBean();
					bean.setOrderId(orderArray.getJSONObject(i).getString("orderId"));
					bean.setOrderName(orderArray.getJSONObject(i).getString("orderName"));
					bean.setPrice(orderArray.getJSONObject(i).getString("price"));
					bean.setFanxian(orderArray.getJSONObject(i).getString("fanxian"));
					bean.setMall(orderArray.getJSONObject(i).getString("mall"));
					bean.setOrderState(orderArray.getJSONObject(i).getString("orderState"));
					bean.setOdate(orderArray.getJSONObject(i).getString("date"));
					this.orderList.add(bean);
				}
				
				for (int i = 0; i < recordArray.length(); i++) {
					RecordBean recordBean = new RecordBean();
					recordBean.setAlipay(recordArray.getJSONObject(i).getString("alipay"));
					recordBean.setAmount(recordArray.getJSONObject(i).getString("tamount"));
					recordBean.setState(recordArray.getJSONObject(i).getString("state"));
					recordBean.setTdate(recordArray.getJSONObject(i).getString("tdate"));
					this.recordList.add(recordBean);
				}
			
				return this;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null input returns the bean unchanged.
		return this;
	}

}
