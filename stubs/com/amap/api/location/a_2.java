// Stand-in for the AMap location SDK's client (AMapLocationClient, obfuscated a_2): reports the fix
// that a run or test sets with setFix, or error 13 (no fix) where none is set.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class a_2 {

	/** Error code AMap reports when it gets no fix. */
	public static final int ERROR_NO_FIX = 13;

	private static String fixCity;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private b_2 option = new b_2();
	private c_2 listener;
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started || listener == null) {
				return;
			}
			String city = fixCity;
			listener.a(city != null ? new AMapLocation(0, city) : new AMapLocation(ERROR_NO_FIX, null));
			if (started && !option.onceLocation) {
				handler.postDelayed(this, option.interval);
			}
		}
	};

	public a_2(Context context) {
	}

	/** Sets the fix every client reports (the city); null reports no fix. */
	public static void setFix(String city) {
		fixCity = city;
	}

	/** setLocationOption */
	public void a(b_2 option) {
		this.option = option;
	}

	/** setLocationListener */
	public void a(c_2 listener) {
		this.listener = listener;
	}

	/** startLocation */
	public void a() {
		handler.removeCallbacks(locate);
		started = true;
		handler.post(locate);
	}

	/** stopLocation */
	public void b() {
		started = false;
		handler.removeCallbacks(locate);
	}

	/** onDestroy */
	public void c() {
		b();
		listener = null;
	}
}
