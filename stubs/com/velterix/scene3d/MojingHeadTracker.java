// Stand-in for the Mojing head tracker (the VR headset's orientation sensor): no headset until a run or
// test feeds orientations with feed(); a running, unpaused tracker reports each one (quaternion x, y,
// z, w) relative to the orientation at the last MojingSDK.ResetTracker.
package com.velterix.scene3d;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MojingHeadTracker {

	public interface OrientationListener {
		void onOrientationChanged(float[] quaternion);
	}

	private static final List<MojingHeadTracker> trackers = new ArrayList<MojingHeadTracker>();
	private static float[] last = {0, 0, 0, 1};
	private static float[] reference = {0, 0, 0, 1};

	private OrientationListener listener;
	private boolean running;
	private boolean paused;

	public MojingHeadTracker(Context context) {
	}

	/** Feeds the headset's orientation to every running tracker. */
	public static void feed(float[] quaternion) {
		last = quaternion.clone();
		float[] q = multiply(reference, quaternion);
		for (MojingHeadTracker t : new ArrayList<MojingHeadTracker>(trackers)) {
			if (!t.paused && t.listener != null) {
				t.listener.onOrientationChanged(q.clone());
			}
		}
	}

	/** Takes the orientation now as straight ahead. */
	public static void reset() {
		reference = new float[]{-last[0], -last[1], -last[2], last[3]};
	}

	private static float[] multiply(float[] a, float[] b) {
		return new float[]{
				a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
				a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
				a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
				a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
	}

	public void setListener(OrientationListener listener) {
		this.listener = listener;
	}

	public void startTracking() {
		if (!running) {
			running = true;
			trackers.add(this);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void pauseTracker() {
		paused = true;
	}

	public void resumeTracker() {
		paused = false;
	}

	public void stop() {
		running = false;
		trackers.remove(this);
	}
}
