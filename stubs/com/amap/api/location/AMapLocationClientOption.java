// Stand-in for the AMap location SDK's AMapLocationClientOption.
package com.amap.api.location;

public class AMapLocationClientOption {

	/** Location mode. */
	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	/**
	 * The stub client reads only interval and onceLocation; the mode, timeout, address and GPS
	 * settings here change nothing, unlike AMap's.
	 */
	AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
	long interval = 2000;
	long httpTimeOut = 30000;
	boolean onceLocation;
	boolean needAddress = true;
	boolean gpsFirst;
	boolean onceLocationLatest;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		this.mode = mode;
		return this;
	}

	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public AMapLocationClientOption setHttpTimeOut(long timeOut) {
		this.httpTimeOut = timeOut;
		return this;
	}

	public AMapLocationClientOption setOnceLocation(boolean once) {
		this.onceLocation = once;
		return this;
	}

	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
		this.gpsFirst = gpsFirst;
		return this;
	}

	public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
		this.onceLocationLatest = latest;
		return this;
	}
}
