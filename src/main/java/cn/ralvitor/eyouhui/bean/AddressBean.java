/*
 * Holds one contact's address, email, name and phone as plain strings, each starting empty rather
 * than null, with one getter and setter per field and no other behaviour.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * A contact kept in the address history tables of DBManager.
 */
public class AddressBean{
	private String addr = "";
	private String email = "";
	private String name = "";
	private String phone = "";

	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
