/*
 * Plain record of one city with its id, its province id and its name, zero and empty by default.
 */
package cn.ralvitor.eyouhui.bean;

public class CityBean {
	public int proId = 0;
	public int cityId = 0;
	public String cityName = "";
}
