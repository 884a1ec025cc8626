/*
 * Holds a PayPal contact's name and email as plain strings, both starting empty, with nothing
 * beyond getters and setters.
 */
package cn.ralvitor.eyouhui.bean;

/**
 * A PayPal contact kept in the paypalAddress table of DBManager.
 */
public class AddressPaypalBean{
	private String name = "";
	private String email = "";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
