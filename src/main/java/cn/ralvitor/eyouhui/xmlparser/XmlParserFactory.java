/*
 * Contract for the XML handlers: return the parsed bean and optionally cache it.
 */
package cn.ralvitor.eyouhui.xmlparser;

import cn.ralvitor.eyouhui.bean.BaseBean;

public interface XmlParserFactory {
	public boolean storeDataBean(BaseBean dataObject);
	
	public BaseBean getResult();
}
