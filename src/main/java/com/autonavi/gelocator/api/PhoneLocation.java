/*
 * Mutable holder for a latitude/longitude fix with accuracy and time; reset zeroes every field so
 * the object can be reused.
 */
package com.autonavi.gelocator.api;

class PhoneLocation {
	public double lat = 0, lon = 0;
	public float accuracy = 0;
	public long time = 0;
	
	public void reset() {
		lat = 0;
		lon = 0;
		accuracy = 0;
		time = 0;
	}
	
	public String toString() {
		return "lat=" + lat +
		"; lon=" + lon +
		"; accuracy =" +accuracy +
		";\n";
	}
}
