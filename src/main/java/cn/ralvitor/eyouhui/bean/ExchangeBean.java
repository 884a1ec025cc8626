/*
 * Carries one gift-exchange reply as an int status and two strings; it has no stored form, and
 * both conversion methods return null.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * Result of a gift exchange. exchangeStatus is "success" or "error"; desc holds that element's text.
 */
public class ExchangeBean extends BaseBean{
	/**
	 * Starts at 0, so a reply whose status was never set reads as 0.
	 */
	private int status = 0;
	private String desc = "";
	private String exchangeStatus = "";

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getExchangeStatus() {
		return exchangeStatus;
	}
	public void setExchangeStatus(String exchangeStatus) {
		this.exchangeStatus = exchangeStatus;
	}
	/**
	 * Never cached: its parser stores nothing.
	 */
	@Override
	public String beanToString() {
		return null;
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		return null;
	}
}
