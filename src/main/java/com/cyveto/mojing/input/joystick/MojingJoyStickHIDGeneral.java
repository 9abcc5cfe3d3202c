/*
 * Tracks Android input devices whose names match the supported list, keyed by device id, and turns
 * their key and motion events into manager callbacks. ScanDevices keeps the map in step with the
 * system's device list and reports each arrival and departure. Motion events send the left and
 * right sticks as codes 101 and 102, either raw or through InputDeviceState gamepad translation,
 * depending on mUsage. Extra axes are always sent raw.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

public class MojingJoyStickHIDGeneral extends MojingJoyStickBase{
	protected SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();

	public MojingJoyStickHIDGeneral(MojingJoyStickManager manager) {
		super(manager);
	}

	@Override
	public void OnDisConnectedAll() {
		mInputDeviceStates.clear();
	}

	/**
	 * Mark and sweep: every known state is marked SCANNING, each matching device still present is
	 * re-marked CONNECTED (new ones are added and reported), and the states still marked SCANNING
	 * are reported and removed.
	 */
	@Override
	public void ScanDevices(BluetoothDevice device, boolean isAdded) {
		for (int i = 0, size = mInputDeviceStates.size(); i < size; i++) {
			final InputDeviceState state = mInputDeviceStates.valueAt(i);
			state.mScanningState = InputDeviceState.SCANNING;
		}

		final int[] deviceIds = InputDevice.getDeviceIds();
		for (int j = 0; j < deviceIds.length; j++) {
			final InputDevice inputDevice = InputDevice.getDevice(deviceIds[j]);
			if (inputDevice == null)
				continue;
			String DeviceName = inputDevice.getName();
			boolean isSupported = IsSupportedJoyStick(DeviceName);
			if (isSupported) {
				int deviceID = inputDevice.getId();
				InputDeviceState state = mInputDeviceStates.get(deviceID);
				if (state == null) {
					state = new InputDeviceState(inputDevice);
					mInputDeviceStates.put(deviceID, state);
					String id = Integer.toString(inputDevice.getId());
					OnConnected(id, inputDevice.getName());
				}
				state.mScanningState = InputDeviceState.CONNECTED;
			}
		}

		// Walks backwards so removeAt does not shift entries not yet visited.
		for (int i = mInputDeviceStates.size() - 1; i >= 0; i--) {
			final InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state.mScanningState == InputDeviceState.SCANNING) {
				InputDevice inputDevice = state.getDevice();
				String id = Integer.toString(inputDevice.getId());
				OnDisConnected(id, inputDevice.getName());

				mInputDeviceStates.removeAt(i);
			}
		}
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				final InputDeviceState state = getInputDeviceState(event);
				if (state == null)
					return false;
				final String DeviceName = state.getDevice().getName();

				int[] stick = state.getLeftAxisValues(event);
				if (stick != null) {
					if (mUsage == MojingJoyStickManager.USAGE_JOYSTICK)
						mManager.onMove(DeviceName, 101, stick[0], stick[1], 0);
					else
						state.dispatchJoyStickMovement(101, stick[0], stick[1], event.getEventTime());
				}

				stick = state.getRightAxisValues(event);
				if (stick != null){
					if (mUsage == MojingJoyStickManager.USAGE_JOYSTICK)
						mManager.onMove(DeviceName, 102, stick[0], stick[1], 0);
					else
						state.dispatchJoyStickMovement(102, stick[0], stick[1], event.getEventTime());
				}
				
				if (mManager.isUsePadCenterKey()){
					state.dispatchGamePad(event);
				}
								
				// Layout is a count followed by code/value pairs; with count 2 it calls
				// onMove(name, other[1], other[2]) and onMove(name, other[3], other[4]).
				int other[] = state.getAxisOtherValues(event);
				int len = other[0]; 
				for (int k=0; k<len; k++){
					mManager.onMove(DeviceName, other[k*2+1], other[k*2+2], 0, 0);
				}
				
	            return false;
			} else {
				MojingSDK.LogTrace("MotionEvent with action " + event.getAction());
			}
		} else {
			MojingSDK.LogTrace("MotionEvent with source " + event.getSource());
		}

		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		String DeviceName = event.getDevice().getName();
		final int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		// In pad-center mode, keys from DPAD_UP through DPAD_CENTER are consumed here and never
		// reach the manager.
		if (mManager.isUsePadCenterKey()&& (keyCode>=KeyEvent.KEYCODE_DPAD_UP)&&(keyCode<=KeyEvent.KEYCODE_DPAD_CENTER)){
			return true;
		}
		
		boolean ret = true;
		switch (action) {
		case KeyEvent.ACTION_DOWN:
			// A first press goes to onKeyDown. A repeat after the long-press time goes to
			// onKeyLongPress: with a 1000 ms threshold, a repeat 1200 ms after the press is a long
			// press. Earlier repeats go to onKeyDown again.
			if (event.getRepeatCount() == 0) {
				ret = mManager.onKeyDown(DeviceName, keyCode);
			} else if (event.getEventTime() - event.getDownTime() > mManager.getLongPressTime()) {
				ret = mManager.onKeyLongPress(DeviceName, keyCode);
			} else {
				ret = mManager.onKeyDown(DeviceName, keyCode);
			}
			break;
		case KeyEvent.ACTION_UP:
			ret = mManager.onKeyUp(DeviceName, keyCode);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Creates a state for an unseen device on its first event and reports it through OnConnected,
	 * logging it as an error. Returns null only when the event carries no device.
	 */
	protected InputDeviceState getInputDeviceState(InputEvent event) {
		int deviceID = event.getDeviceId();
		InputDeviceState state = mInputDeviceStates.get(deviceID);
		if (state == null) {
			final InputDevice device = event.getDevice();
			if (device == null) {
				return null;
			} else {
				state = new InputDeviceState(device);
				mInputDeviceStates.put(deviceID, state);
				String id = Integer.toString(device.getId());
				OnConnected(id, device.getName());
				MojingSDK.LogError("Get input from not connected device: " + device.getName());
				return state;
			}
		}
		return state;
	}
}
