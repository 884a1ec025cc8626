/*
 * Carries one print reply as an int status and two strings; only status can be read back, and both
 * conversion methods return null.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * Result of a print request. desc is "success" or "error"; sendStatus holds that element's text.
 */
public class PrintResultBean extends BaseBean{
	/**
	 * Starts at 0 until it is set.
	 */
	private int status = 0;
	private String sendStatus = "";
	private String desc = "";

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}
	public void setDesc(String desc) {
		this.desc = desc;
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
