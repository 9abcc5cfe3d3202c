/*
 * Tracks Bluetooth gamepads by MAC address, each served by its own Mojing3Worker, and reports
 * connects and disconnects to the base joystick under the name "deviceName.mac". Connecting only
 * starts a worker; the device is registered once OnDelayConnected is called with that worker.
 * Disconnecting stops the worker, removes it from the map and reports the removal. Key and motion
 * events are consumed here without further handling.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

import java.util.HashMap;
import java.util.Map;

public class MojingJoyStickMojing3 extends MojingJoyStickBase
{
	static final String[] mJoystickName = {"Mojing3"};
	public static MojingJoyStickCreator mojing3Creator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager mgr,String DeviceName,String DeviceID)
		{			
			if(IsSupportedJoyStick(DeviceName)){
				return new MojingJoyStickMojing3(mgr);
			}
			return null;
		}
	};
	
	/**
	 * Workers are keyed by MAC address. The connect and disconnect checks on this map run under a
	 * lock on this object.
	 */
	HashMap<String,Mojing3Worker> mMojing3List = new HashMap<String, Mojing3Worker>();
	
	@Override
	public void ScanDevices(BluetoothDevice device, boolean enableBluetooth)
	{
		
	}

	@Override
	public boolean OnConnected(BluetoothDevice device)
	{
		String mac = device.getAddress();
		
		synchronized (this) {
			if(mMojing3List.containsKey(mac) == false ){
				// Only an unknown MAC starts a worker. The map entry itself is added later by
				// OnDelayConnected.
				new Mojing3Worker().Connect(mManager,this,device);
			}
			else{
				MojingSDK.LogWarning(String.format("Device %s (%s) already connected.",device.getName(),mac));
			}
		}
		
		return true;
    }

	/**
	 * Registers the worker under the device's MAC, then reports the connection with the combined
	 * name.
	 */
	public void OnDelayConnected(Mojing3Worker worker,BluetoothDevice device){
		String mac = device.getAddress();
		mMojing3List.put(mac, worker);
		OnConnected(mac, device.getName()+"."+mac);
	}

	@Override
	public void OnDisConnectedAll(){
		for (Map.Entry<String, Mojing3Worker> entry : mMojing3List.entrySet()) {
			entry.getValue().DisConnect();
		}
		mMojing3List.clear();
	}
	
	@Override
    public boolean OnDisConnected(BluetoothDevice device)
	{
		String mac = device.getAddress();
		
		MojingSDK.LogWarning(String.format("Try to remove device %s (%s).",device.getName(),mac));
		
		synchronized (this) {
			Mojing3Worker worker = mMojing3List.get(mac);
			if(null != worker)
			{
				worker.DisConnect();
				mMojing3List.remove(mac);
				
				OnDisConnected(mac,device.getName()+"."+mac);
				
				MojingSDK.LogTrace(String.format("Remove device %s (%s).", device.getName(), mac));
			}else
			{
				MojingSDK.LogWarning(String.format("Try to remove not connected device %s (%s).", device.getName(), mac));
			}
		}
		
		// Returns true once the base count of connected joysticks reaches 0.
		return mConnectedJoyStick==0;
    }
	
	// Constructor
	public MojingJoyStickMojing3(MojingJoyStickManager manager) {
		super(manager);
		super.joystickNameArray = mJoystickName;
	}
	
    // Event dispatch
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Returns true for every event, consuming it.
    	return true;
    }
    
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
    	return true;
    }
}
