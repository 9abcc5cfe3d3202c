/*
 * Controller type for the names in mJoystickName. It keeps one Mojing1Worker per Bluetooth
 * address, and the workers are keyed by address rather than name, so same-named devices stay
 * separate. Connects and disconnects are reported through the base class, and key and motion
 * events are not consumed here.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

import java.util.HashMap;
import java.util.Map;

public class MojingJoyStickMojing1 extends MojingJoyStickBase {
	static final String mJoystickName[] = {
		"Zeemote JS1 V3",
	};

	//Mojing SDK create device by this creator.
	static public MojingJoyStickCreator mojing1Creator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(
				MojingJoyStickManager mojingJoyStickManager,
				String bluetoothDeviceName,
				String bluetoothDevieAddress) {
			// Gives null for names outside mJoystickName.
			return IsSupportedJoyStick(bluetoothDeviceName) ?
					new MojingJoyStickMojing1(mojingJoyStickManager) : null;
		}
	};

	public MojingJoyStickMojing1(MojingJoyStickManager manager) {
		super(manager);
		joystickNameArray = mJoystickName;
	}

	@Override
	public void OnDisConnectedAll(){
		// Disconnects every worker before clearing the map.
		for(Map.Entry<String, Mojing1Worker> entry : mMojing1List.entrySet()){
			entry.getValue().DisConnect();
		}
		mMojing1List.clear();	
	}

	
	
	@Override
	public void ScanDevices(BluetoothDevice device, boolean isConnected){
		String address = device.getAddress();
		if(isConnected){
			// A repeated address only logs a warning. A new worker is stored and reported only
			// when its Connect succeeds, with a label of the form name plus "." plus address.
			if(!mMojing1List.containsKey(address)){
				Mojing1Worker worker = new Mojing1Worker();
				if(worker.Connect(mManager, device)){
					mMojing1List.put(address, worker);
					OnConnected(address, device.getName() + "." + address);
				}
			}
			else{
				MojingSDK.LogWarning(String.format("Device %s (%s) already connected.", device.getName(), address));
			}
		}
		else{
			// Reports the disconnect, then drops the worker; an unknown address only logs a
			// warning.
			Mojing1Worker worker = mMojing1List.get(address);

			if(worker != null){
				OnDisConnected(address, device.getName() + "." + address);
				mMojing1List.remove(address);
			}
			else{
				MojingSDK.LogWarning(String.format("Try to remove not connected device %s (%s).", device.getName(), address));
			}
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false makes the manager's dispatchKeyEvent return false, so the activity
		// handles the event itself.
		return false;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return false;
	}
	
	//device list
	HashMap<String, Mojing1Worker> mMojing1List = new HashMap<String, Mojing1Worker>();
}
