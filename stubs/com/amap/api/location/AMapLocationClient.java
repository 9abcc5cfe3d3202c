// Stand-in for the AMap location SDK's AMapLocationClient: reports the fix
// that a run or test sets with setFix, or error 13 (no fix) where none is set.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

	/** Error code AMap reports when it gets no fix. */
	public static final int ERROR_NO_FIX = 13;

	private static String fixCity;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started || listener == null) {
				return;
			}
			String city = fixCity;
			listener.onLocationChanged(city != null ? new AMapLocation(0, city) : new AMapLocation(ERROR_NO_FIX, null));
			if (started && !option.onceLocation) {
				handler.postDelayed(this, option.interval);
			}
		}
	};

	public AMapLocationClient(Context context) {
	}

	/** Sets the fix every client reports (the city); null reports no fix. */
	public static void setFix(String city) {
		fixCity = city;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		handler.removeCallbacks(locate);
		started = true;
		handler.post(locate);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(locate);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
