/*
 * Stand-in for the Baidu location SDK's options (see LocationClient).
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	boolean needAddress;
	int scanSpan;

	public enum LocationMode {
		Hight_Accuracy
	}

	/**
	 * Ignores the mode, which the Baidu SDK keeps.
	 */
	public void setLocationMode(LocationMode mode) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
