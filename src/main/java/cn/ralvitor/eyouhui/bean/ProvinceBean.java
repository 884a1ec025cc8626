/*
 * Plain record of one province with its id and name, zero and empty by default.
 */
package cn.ralvitor.eyouhui.bean;

public class ProvinceBean {
	public int proId = 0;
	public String proName = "";
}
