/*
 * Holds one order as seven text fields, each starting as an empty string, with a getter and setter
 * per field. price and fanxian are kept as text, so any arithmetic on them needs parsing by the
 * caller, and unlike the BaseBean subclasses in this package the class has no conversion of its
 * own.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * A single order. It is cached only through RecordListBean.
 */
public class OrderBean{
	private String orderId = "";
	private String orderName = "";
	private String price = "";
	private String fanxian = "";
	private String mall = "";
	private String orderState = "";
	private String odate = "";

	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getOrderName() {
		return orderName;
	}
	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getFanxian() {
		return fanxian;
	}
	public void setFanxian(String fanxian) {
		this.fanxian = fanxian;
	}
	public String getMall() {
		return mall;
	}
	public void setMall(String mall) {
		this.mall = mall;
	}
	public String getOrderState() {
		return orderState;
	}
	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}
	public String getOdate() {
		return odate;
	}
	public void setOdate(String odate) {
		this.odate = odate;
	}
}
