// Stand-in for the native 3D renderer's library interface (JNI): keeps the camera state it is given
// (position, head angle, the move on each axis, roaming, bird view, all shown, net state) and saves the
// scene as a scene file TW4Parser reads.
package com.velterix.scene3d;

import com.velterix.location.TW4Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

public class KeeLib {

	private static float[] position = {0, 0, 0};
	private static float[] angle = {0, 0, 0, 1};
	/** The move asked on each axis: 11 tilt, 12 turn, 13 sideways, 14 forward/back. */
	private static final int[] moves = new int[16];
	private static boolean roaming;
	private static boolean birdView;
	private static boolean allShown;

	/** A new scene starts at home, still. */
	static synchronized void reset() {
		position = new float[]{0, 0, 0};
		angle = new float[]{0, 0, 0, 1};
		Arrays.fill(moves, 0);
		roaming = false;
		birdView = false;
		allShown = false;
	}

	public static synchronized float[] GetCameraCurrentPosition() {
		return position.clone();
	}

	public static synchronized void MoveToPosition(float[] to) {
		position = to.clone();
	}

	public static synchronized void GoHome() {
		position = new float[]{0, 0, 0};
		Arrays.fill(moves, 0);
	}

	/** Axis 0 stops every move. */
	public static synchronized void OnMoveCamera(int axis, int value) {
		if (axis == 0) {
			Arrays.fill(moves, 0);
		} else {
			moves[axis] = value;
		}
	}

	public static synchronized void Roaming(boolean on) {
		roaming = on;
	}

	public static synchronized void SetBirdView(boolean on) {
		birdView = on;
	}

	public static synchronized void ShowObject() {
		allShown = true;
	}

	public static synchronized void SetAngle(float[] quaternion) {
		angle = quaternion.clone();
	}

	/** The stand-in renders what is loaded; the network state changes nothing in it. */
	public static synchronized void SetNetState(boolean connected) {
	}

	/** Writes the scene (its meshes and the camera position) to path. */
	public static boolean SaveScene(String path) {
		float[] at = GetCameraCurrentPosition();
		Writer out = null;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write("# saved scene " + KeeView.getSceneName() + "\n");
			for (String mesh : new TW4Parser().parseScene(KeeView.getScenePath())) {
				out.write("mesh " + mesh + "\n");
			}
			out.write("camera " + at[0] + " " + at[1] + " " + at[2] + "\n");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static synchronized int getMove(int axis) {
		return moves[axis];
	}

	public static synchronized float[] getAngle() {
		return angle.clone();
	}

	public static synchronized boolean isRoaming() {
		return roaming;
	}

	public static synchronized boolean isBirdView() {
		return birdView;
	}

	public static synchronized boolean isAllShown() {
		return allShown;
	}
}
