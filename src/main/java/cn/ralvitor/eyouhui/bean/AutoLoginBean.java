/*
 * Plain holder for an automatic-login reply with the fixed cache key "AutoLogin"; both string
 * conversions return null, so it has no cached form.
 */
package cn.ralvitor.eyouhui.bean;

public class AutoLoginBean extends BaseBean {
	public String resultStatus = "";
	public String uid = "";
	public String authKey = "";
	public String icon = "";
	public String nickName = "";

	@Override
	public String getCacheKey() {
		return "AutoLogin";
	}

	@Override
	public String beanToString() {
		return null;
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		return null;
	}
}
