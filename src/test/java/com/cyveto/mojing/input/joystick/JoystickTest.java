/*
 * Two Robolectric tests of gamepad input reaching the 3D scene. The first grants the Bluetooth
 * permission, starts and binds the music service, opens MainActivity for a design and waits for
 * loading to finish. It then adds a stream connector and broadcasts a bonded device connecting, so
 * that a Controller connects. Stick input then ends roaming and drives move values 13 and 14,
 * button 6 toggles roaming, and destroying the activity removes the pad. The second test expects a
 * joystick-source move event from device id 42 not to be consumed.
 */
package com.cyveto.mojing.input.joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.AudioService;
import com.velterix.scene3d.KeeLib;
import com.velterix.scene3d.MainActivity;
import com.velterix.scene3d.R;
import com.zeemote.zc.Controller;
import com.zeemote.zc.DeviceFactory;
import com.zeemote.zc.IStreamConnector;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** A Zeemote pad in VR mode: attached on its Bluetooth link, its buttons and stick drive the scene. */
public class JoystickTest extends ServerTestBase {



	@Test
	public void zeemotePadTogglesRoamingAndMovesTheCamera() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		AudioService music = Robolectric.setupService(AudioService.class);
		// The bind returns this service's own LocalBinder, so the activity works with the instance
		// started above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), music.onBind(null));
		app.mode3d = 4097;
		final ActivityController<MainActivity> scene = Robolectric.buildActivity(MainActivity.class, sceneIntent("D1003")).setup();
		waitFor(() -> scene.get().findViewById(R.id.progress_view).getVisibility() == View.GONE);
		assertTrue(KeeLib.isRoaming());

		// The connector's URI carries the same address as the device below, without the colons.
		DeviceFactory.devices.add(new IStreamConnector() {
			@Override
			public boolean isConnected() {
				return false;
			}

			@Override
			public String getUri() {
				return "btspp://001122AABBCC";
			}
		});
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(device).setName("Zeemote JS1 V3");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		waitFor(() -> Controller.connected.size() == 1);
		Controller pad = Controller.connected.get(0);

		// The first upward push only stops roaming, leaving move 14 at 0. The same push again sets
		// it to 2000.
		pad.feedJoystick(0, -100);
		waitFor(() -> !KeeLib.isRoaming());
		assertEquals(0, KeeLib.getMove(14));
		pad.feedJoystick(0, -100);
		waitFor(() -> KeeLib.getMove(14) == 2000);
		pad.feedJoystick(60, 0);
		waitFor(() -> KeeLib.getMove(13) == -2000);
		pad.feedJoystick(0, 0);
		waitFor(() -> KeeLib.getMove(13) == 0 && KeeLib.getMove(14) == 0);

		// Each press and release of button 6 flips roaming, once on and once off.
		pad.feedButton(6, true);
		pad.feedButton(6, false);
		waitFor(KeeLib::isRoaming);
		pad.feedButton(6, true);
		pad.feedButton(6, false);
		waitFor(() -> !KeeLib.isRoaming());

		scene.pause().stop().destroy();
		assertFalse(Controller.connected.contains(pad));
		// The static connector list is cleared so that later tests start without it.
		DeviceFactory.devices.clear();
	}

	@Test
	public void stickMoveFromADeviceNoLongerThereIsPassedOn() {
		MojingJoyStickHIDGeneral pads = new MojingJoyStickHIDGeneral(MojingJoyStickManager.getMojingJoyStickManager());
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
		long t = SystemClock.uptimeMillis();
		MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 42, 0, InputDevice.SOURCE_JOYSTICK, 0);
		assertFalse(pads.dispatchGenericMotionEvent(move));
	}
}
