/*
 * Carries one subscribe reply as status and sucess strings, both empty until set; sucess can only
 * be written, and both conversion methods return null.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * Result of a subscribe request. status is kept as text.
 */
public class SubscribeStatusBean extends BaseBean{
	private String status = "";
	private String sucess = "";

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setSucess(String sucess) {
		this.sucess = sucess;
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
