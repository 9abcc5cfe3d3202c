/*
 * Abstract base for a joystick back end that keeps the supported device names, a connected count
 * and a state, and forwards connect and disconnect to the manager. Subclasses implement
 * ScanDevices, which calls the protected OnConnected and OnDisConnected per device. The public
 * overloads rescan under a lock and report the result from the count.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

abstract public class MojingJoyStickBase {
	protected String[] joystickNameArray;
	public int mState = 0;
	public final int STATE_UNCONNECTED = 0;
	public final int STATE_CONNECTED = 1;
	public String mDeviceName = null;

	MojingJoyStickManager mManager = null;

	public MojingJoyStickBase(MojingJoyStickManager manager) {
		mManager = manager;
	}

	abstract public void ScanDevices(BluetoothDevice device, boolean isAdded);

	/**
	 * Exact, case-sensitive match; joystickNameArray must be set before this is called.
	 */
	public boolean IsSupportedJoyStick(String DeviceName) {
		boolean isSupported = false;
		for (String joyName : joystickNameArray) {
			if (joyName.equals(DeviceName)) {
				isSupported = true;
				break;
			}
		}

		return isSupported;
	}

	int mUsage = 0;

	public void setUsage(int usage) {
		mUsage = usage;
	}

	abstract public boolean dispatchKeyEvent(KeyEvent event);

	abstract public boolean dispatchGenericMotionEvent(MotionEvent event);

	public int mConnectedJoyStick = 0;

	protected void OnConnected(String DeviceID, String DeviceName) {
		mConnectedJoyStick += 1;
		mState = STATE_CONNECTED;
		mManager.onConnected(DeviceName);
	}

	/**
	 * Returns false when the rescan leaves no joystick counted.
	 */
	public boolean OnConnected(BluetoothDevice device) {
		boolean result = true;
		synchronized (this) {
			ScanDevices(device, true);
		}

		if (mConnectedJoyStick <= 0)
			result = false;

		return result;
	}

	/**
	 * Clamps the count at zero and only then drops to the unconnected state.
	 */
	protected void OnDisConnected(String DeviceID, String DeviceName) {
		mConnectedJoyStick -= 1;
		if (mConnectedJoyStick <= 0) {
			mConnectedJoyStick = 0;
			mState = STATE_UNCONNECTED;
		}
		mManager.onDisConnected(DeviceName);
	}

	/**
	 * Returns true only when the rescan leaves the count at zero.
	 */
	public boolean OnDisConnected(BluetoothDevice device) {
		boolean result = false;
		synchronized (this) {
			ScanDevices(device, false);
		}
		if (mConnectedJoyStick == 0)
			result = true;

		return result;
	}

	public abstract void OnDisConnectedAll();

}
