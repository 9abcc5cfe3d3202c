// Stand-in for the positional tracker client (the room-scale position of the viewer): no tracker until
// a run or test feeds positions with feed().
package com.velterix.scene3d;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PointClient {

	public static class Point {
		public float x, y, z;

		public Point() {
		}
	}

	public interface PointListener {
		void onConnectFailed();

		void onLocationChanged(Point point);
	}

	private static final List<PointClient> clients = new ArrayList<PointClient>();

	private PointListener listener;

	public PointClient(Context context, int rate) {
		clients.add(this);
	}

	/** Feeds a position to every running client. */
	public static void feed(float x, float y, float z) {
		for (PointClient c : new ArrayList<PointClient>(clients)) {
			if (c.listener != null) {
				Point p = new Point();
				p.x = x;
				p.y = y;
				p.z = z;
				c.listener.onLocationChanged(p);
			}
		}
	}

	public void setListener(PointListener listener) {
		this.listener = listener;
	}

	public void stopClient() {
		clients.remove(this);
	}
}
