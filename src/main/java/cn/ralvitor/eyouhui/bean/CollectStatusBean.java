/*
 * Carries the status, error and success texts of one favourite request as strings that start
 * empty; both conversion methods return null.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * Result of adding or removing a favourite. status is kept as text.
 */
public class CollectStatusBean extends BaseBean{
	private String status = "";
	private String error = "";
	private String success = "";

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setSuccess(String success) {
		this.success = success;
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
		// Returns null rather than this, so a caller must not chain on the result.
		return null;
	}
}
