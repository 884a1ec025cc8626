/*
 * Contract for turning a bean into a string for the cache database and rebuilding it from such a
 * string.
 */
package cn.ralvitor.eyouhui.bean;

public interface BeanStringBridge {

	public String beanToString();

	public BaseBean stringToBean(String dataStringFromCacheDatabase);
	
}
