/*
 * Static helpers that build a query string from a table and format a millisecond timestamp as
 * yyyy-MM-dd.
 */
package cn.ralvitor.eyouhui.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 服务器请求参数
 * 
 * 
 */
public class FormatParameters {

	/**
	 * @Description: 参数转换为连接字符串以get方式
	 * @param table
	 * @return
	 */
	public static String getParametersToString(Hashtable<String, String> table) {

		// Order follows the Hashtable, values are not encoded and each pair ends with &, so {a=1}
		// gives "a=1&".
		Enumeration<String> enu = table.keys();
		StringBuffer sb = new StringBuffer();
		while (enu.hasMoreElements()) {// 是否还有更多元素
			String item = enu.nextElement();// 返回此枚举的下一个元素
			sb.append(item + "=" + table.get(item) + "&");

		}
		return sb.toString();
	}
	public static String changeTime(String time){
		String time_temp = time;
		// A blank time becomes 1 ms after the epoch; a null time fails at trim.
		if("".equals(time.trim())){
			time_temp = "1";
		}
		Date date = new Date(Long.parseLong(time_temp));
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 格式化时间      
		return sdf.format(date);
	}
}
