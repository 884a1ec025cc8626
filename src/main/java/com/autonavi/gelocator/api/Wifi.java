/*
 * Plain holder of mac, ssid and rssi; rssi defaults to Integer.MIN_VALUE and the strings to null.
 */
package com.autonavi.gelocator.api;

class Wifi {

	public String mac = null;
	public String ssid = null;
	public int rssi = Integer.MIN_VALUE;
	
	public String toString() {
		return "mac=" + mac
		+ "; ssid=" + ssid 
		+ "; rssi=" + rssi + "; \n";
	}
}
