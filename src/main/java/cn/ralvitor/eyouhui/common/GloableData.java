/*
 * Mutable static fields shared across the app: storage path, a broadcast action name, device and
 * user identifiers, city, points, and three refresh flags.
 */
package cn.ralvitor.eyouhui.common;

/**
* @Description: 存放全局变量
*/
public class GloableData {
	public static String pictureBasePath = "/sdcard/etouch/.eyouhui/";
	public static String updateMyLocation_br = "cn.ralvitor.project.updateMyLocation";
	
	public static String imei = "131212121212";              //手机IMEI号
	
	public static String uid = "";							//用户在捷点上的注册号
	public static String cityid = "南京";						//用户选择服务的城市
	
	public static int jifen = 0;								//用户的积分
	
	public static boolean isRefresh = false;
	public static boolean isSubscribeRefresh = false;
	public static boolean isDiscountRefresh = false;
	
}
