// Stand-in for the AMap location SDK's AMapLocation (a fix or an error from the location client).
package com.amap.api.location;

public class AMapLocation {

	private final int errorCode;
	private final String city;

	public AMapLocation(int errorCode, String city) {
		this.errorCode = errorCode;
		this.city = city;
	}

	/** Error code: 0 for a fix. */
	public int getErrorCode() {
		return errorCode;
	}

	/** City of the fix. */
	public String getCity() {
		return city;
	}
}
