/*
 * Stand-in for the Baidu location SDK's fix (see LocationClient).
 */
package com.baidu.location;

/**
 * Keeps a latitude, longitude and address that are fixed once the object is built; the stub has no
 * setters to change them.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String address;

	public BDLocation(double latitude, double longitude, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return address;
	}
}
