/*
 * Holds one payout record as four text fields, alipay, amount, state and tdate, each starting as
 * an empty string. amount stays text, so callers parse it before doing any arithmetic.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * A single payout record. It is cached only through RecordListBean.
 */
public class RecordBean{
	private String alipay = "";
	private String amount = "";
	private String state = "";
	private String tdate = "";

	public String getAlipay() {
		return alipay;
	}
	public void setAlipay(String alipay) {
		this.alipay = alipay;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getTdate() {
		return tdate;
	}
	public void setTdate(String tdate) {
		this.tdate = tdate;
	}
}
