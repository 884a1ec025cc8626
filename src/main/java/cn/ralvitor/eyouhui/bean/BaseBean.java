/*
 * Base for the cacheable beans: it supplies a default cache key of "-1" that subclasses replace.
 */
package cn.ralvitor.eyouhui.bean;

public abstract class BaseBean implements BeanStringBridge {
	public String getCacheKey() {
		return "-1";
	}
}
