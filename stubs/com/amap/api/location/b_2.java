// Stand-in for the AMap location SDK's client option (AMapLocationClientOption, obfuscated b_2).
package com.amap.api.location;

public class b_2 {

	/** Location mode (AMapLocationMode). */
	public enum a_2 {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	a_2 mode = a_2.Hight_Accuracy;
	long interval = 2000;
	long httpTimeOut = 30000;
	boolean onceLocation;
	boolean needAddress = true;
	boolean gpsFirst;
	boolean onceLocationLatest;

	/** setLocationMode */
	public b_2 a(a_2 mode) {
		this.mode = mode;
		return this;
	}

	/** setInterval */
	public b_2 a(long interval) {
		this.interval = interval;
		return this;
	}

	/** setHttpTimeOut */
	public b_2 b(long timeOut) {
		this.httpTimeOut = timeOut;
		return this;
	}

	/** setOnceLocation */
	public b_2 a(boolean once) {
		this.onceLocation = once;
		return this;
	}

	/** setNeedAddress */
	public b_2 b(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	/** setGpsFirst */
	public b_2 c(boolean gpsFirst) {
		this.gpsFirst = gpsFirst;
		return this;
	}

	/** setOnceLocationLatest */
	public b_2 d(boolean latest) {
		this.onceLocationLatest = latest;
		return this;
	}
}
