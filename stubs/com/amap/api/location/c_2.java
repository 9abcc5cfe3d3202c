// Stand-in for the AMap location SDK's listener (AMapLocationListener, obfuscated c_2).
package com.amap.api.location;

public interface c_2 {
	/** onLocationChanged */
	void a(AMapLocation location);
}
