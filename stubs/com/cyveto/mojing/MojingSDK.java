// Stand-in for the Mojing VR SDK's MojingSDK: logging, and ResetTracker, which re-zeroes the head
// tracker (MojingHeadTracker) on the orientation it reports now.
package com.cyveto.mojing;

import android.util.Log;

import com.velterix.scene3d.MojingHeadTracker;

public class MojingSDK {

	private static final String TAG = "MojingSDK";

	public static void LogTrace(String msg) {
		Log.v(TAG, msg);
	}

	public static void LogWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void LogError(String msg) {
		Log.e(TAG, msg);
	}

	public static void ResetTracker() {
		MojingHeadTracker.reset();
	}
}
