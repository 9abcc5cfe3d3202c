/*
 * Keeps one shared manager that tracks Bluetooth controllers, builds a device object for each
 * supported one and passes their input on to the activity's callback on the UI thread.
 * ConnectJoyStick first reads the activity's manifest meta-data, which sets timing and usage and
 * registers creators by device name. It then registers the broadcast receiver and scans the bonded
 * devices. CreateDevice picks a creator by Bluetooth name, or the general HID creator, and stores
 * the result in deviceList under that name. Receiver events start FindJoyStickTask timers that
 * retry creation or perform removal. Key and motion events are routed by input-device name to the
 * stored object, which reports back through onKeyDown, onMove and the like.
 */
package com.cyveto.mojing.input.joystick;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MojingJoyStickManager {

	/**
	 * Last adapter state seen, written under mCallbackSync; setCallback replays it to a newly
	 * attached callback.
	 */
	int mBluetoothState;
	
	// Constructor
	private MojingJoyStickManager(){
		// Starts as STATE_OFF, so a callback attached before any scan is told the adapter is off.
		mBluetoothState = BluetoothAdapter.STATE_OFF;
		connectedJoyStick = 0;
		isRegisterJoyStickReceiver = false;
		deviceList = new ConcurrentHashMap<String, MojingJoyStickBase>();
		deviceCreator = new HashMap<String, MojingJoyStickCreator>();
		mManager = this;
		mCallback = null;
		mActivity = null;
	}
	
	int connectedJoyStick;
	boolean isRegisterJoyStickReceiver;
	/**
	 * Keyed by Bluetooth device name, not address. Timer threads write it while the UI thread
	 * reads it during event dispatch, hence the concurrent map.
	 */
	ConcurrentHashMap<String, MojingJoyStickBase> deviceList;
	/**
	 * Maps each name in a creator's joystickNameArray to that creator; ParseMetaData fills it and
	 * DisconnectJoyStick empties it.
	 */
	HashMap<String, MojingJoyStickCreator> deviceCreator;
	private static MojingJoyStickManager mManager = null;
	private boolean bSupportGeneralHidJoystick = false;

	/**
	 * Static lock guarding mCallback and mBluetoothState across the receiver, the timer threads
	 * and the UI thread.
	 */
	private static final Object mCallbackSync = new Object(); 
	private MojingJoyStickCallback mCallback;
	private Activity mActivity;

	private int mLongPressMS = 3000;
	private boolean mRepeatEvent = false;
	private int mRepeatInterval = 15;
	
	public static final int USAGE_JOYSTICK = 0;
	public static final int USAGE_GAMEPAD_5KEY = 1;
	public static final int USAGE_GAMEPAD_9KEY = 2;
	/**
	 * Exclusive upper bound checked by setUsage(int).
	 */
	public final int USAGE_LAST = 3;
	public int mUsage = USAGE_GAMEPAD_5KEY;

	public static MojingJoyStickManager getMojingJoyStickManager(){
		if(mManager == null){
			mManager = new MojingJoyStickManager();
		}
		return mManager;
	}
	
	/**
	 * Pushes the current mUsage to every device already created, so a mode change also reaches
	 * existing controllers.
	 */
	private void setUsage(){
		Collection<MojingJoyStickBase> list =  deviceList.values();
		Iterator<MojingJoyStickBase> iterator = list.iterator();
		while(iterator.hasNext()){
			iterator.next().setUsage(mUsage);
		}
	}
	
	/**
	 * Stores the object only if it accepts the connection. The name key must match InputDevice
	 * names for dispatchKeyEvent to find it.
	 */
	protected void AddDevice(BluetoothDevice device, MojingJoyStickBase joystickBase){
		if(joystickBase.OnConnected(device)){
			MojingSDK.LogTrace("Add bluetooth device: " + device.getName());
			deviceList.put(device.getName(), joystickBase);
		}
	}
	public void AddGeneralHidJoystick(){
		bSupportGeneralHidJoystick = true;
	}
	/**
	 * A later creator replaces an earlier one that registered the same name.
	 */
	public void AddJoySupportedJoystick(MojingJoyStickCreator joystickCreator){
		for(String joyStickName : joystickCreator.joystickNameArray){
			deviceCreator.put(joyStickName, joystickCreator);
		}
	}

	/**
	 * init and register bluetooth;
	 * check adapter;
	 * 1. if adapter off, onBluetoothAdapterStateChanged(STATE_OFF)
	 * 2. if adapter on, onBluetoothAdapterStateChanged(STATE_ON), get bonded devices and create devices. 
	 */
	public void ConnectJoyStick(Activity activity){ 
		// The callback is optional; the activity is kept either way because every event is posted
		// through its runOnUiThread.
		if(activity instanceof MojingJoyStickCallback){
			mCallback = (MojingJoyStickCallback)activity;
		}
		mActivity = activity;
		// Must run before the scan, because it registers the creators; with none registered,
		// CreateDevice only builds HID devices, and only if HID support was enabled.
		ParseMetaData(activity);
		
		// The flag prevents registering the receiver twice when ConnectJoyStick is called
		// repeatedly.
		if(!isRegisterJoyStickReceiver){
			RegisterJoyStickReceiver(activity);
		}
		// getDefaultAdapter gives null without Bluetooth hardware; then no state is reported and
		// nothing is scanned.
		if (mAdapter != null) {
	        if (mAdapter.isEnabled()) {
	        	synchronized(mCallbackSync){
	        	mBluetoothState = BluetoothAdapter.STATE_ON;
	        	if(mCallback != null)
	        		mCallback.onBluetoothAdapterStateChanged(BluetoothAdapter.STATE_ON);
	        	}
	        	// already pair
	            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
	            for (BluetoothDevice device : pairedDevices) {
					// Counts each bonded device for which CreateDevice returned true.
					if(CreateDevice(device))
						connectedJoyStick++;
	            }
	        } 
	        else {
	        	synchronized(mCallbackSync){
	        	mBluetoothState = BluetoothAdapter.STATE_OFF;
	        	if(mCallback != null)
	            	mCallback.onBluetoothAdapterStateChanged(BluetoothAdapter.STATE_OFF);
	        	}
	        }
		}
	}
	
	/**
	 * Three paths: a bonded device with a registered creator, a bonded device with no creator
	 * while HID support is on, or an unbonded Zeemote-named device. For example, a bonded "Zeemote
	 * JS1 V3" with mojing1 enabled takes the first path. Returns true when an object was built or
	 * an existing one reconnected.
	 */
	protected boolean CreateDevice(BluetoothDevice device){
    	String deviceName = device.getName();
    	boolean bFoundSupportDevice = false;
    	MojingJoyStickCreator creator = deviceCreator.get(deviceName);
		if(creator != null && device.getBondState() == BluetoothDevice.BOND_BONDED){
			MojingJoyStickBase joyStickBase = null;
			// A known name reuses its stored object, reapplies the usage and takes the result from
			// OnConnected.
			if(IsConnectedDevice(deviceName)){
				joyStickBase = getDevice(deviceName);
				joyStickBase.setUsage(mUsage);
				bFoundSupportDevice = joyStickBase.OnConnected(device);
			}
			else{
				joyStickBase = creator.CreatJoystick(MojingJoyStickManager.this,deviceName,device.getAddress());
				joyStickBase.setUsage(mUsage);
				AddDevice(device,joyStickBase);
				// True here even if AddDevice declined to store the object.
				bFoundSupportDevice = true;
			}
		}
		else if(bSupportGeneralHidJoystick && creator == null && device.getBondState() == BluetoothDevice.BOND_BONDED){
			MojingJoyStickBase joyStickBase = MojingJoyStickHID.joystickHidCreator.CreatJoystick(MojingJoyStickManager.this,deviceName,device.getAddress());
			joyStickBase.setUsage(mUsage);
			AddDevice(device,joyStickBase);
			bFoundSupportDevice = true;
		}
		else if(creator !=null && deviceName.startsWith("Zeemote")){
			creator.CreatJoystick(MojingJoyStickManager.this,deviceName,device.getAddress());
		}
		return bFoundSupportDevice;
    }
	
	/**
	 * Unregisters first so no broadcast adds devices while the maps are cleared. Creators are
	 * cleared too; the next ConnectJoyStick restores them through ParseMetaData.
	 */
	public void DisconnectJoyStick(Activity activity){
		/*
		 * Unregister the receiver, disconnect all devices and clear all creators.
		 */
		UnregisterJoyStickReceiver(activity);
		
		Iterator<Map.Entry<String, MojingJoyStickBase>> iterator = deviceList.entrySet().iterator();
		while(iterator.hasNext()){
			MojingJoyStickBase joyStickBase = iterator.next().getValue();
			joyStickBase.OnDisConnectedAll();
		}
		deviceList.clear();
		deviceCreator.clear();
		
	} 

	protected MojingJoyStickBase getDevice(String deviceName){
		return deviceList.get(deviceName);
	}
	
	protected boolean IsConnectedDevice(String deviceName){
		return deviceList.containsKey(deviceName);
	}
	
	//remove device in our list
	protected void RemoveDevice(BluetoothDevice device){
		String deviceName = device.getName();
		MojingJoyStickBase joyStickBase = deviceList.get(device.getName());
		if(joyStickBase !=null && joyStickBase.OnDisConnected(device)){
			deviceList.remove(device.getName());
			MojingSDK.LogTrace("Remove bluetooth device: " + deviceName);
		}
		else{
			MojingSDK.LogTrace("Try remove device: " + deviceName + " failed.");
		}
	}
	
	/**
	 * Events are posted to the UI thread. Callback exceptions are logged, not propagated, and with
	 * no activity the event is dropped.
	 */
	public void onConnected(final String deviceName) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingDeviceAttached(deviceName);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
		}
	}

	public void onDisConnected(final String deviceName) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingDeviceDetached(deviceName);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
		}
	}

	/**
	 * True means the event was posted, not that the callback handled it; false only when no
	 * activity is set.
	 */
	public boolean onKeyDown(final String source, final int keyCode) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingKeyDown(source, keyCode);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
			return true;
		}
		return false;
	}

	public boolean onKeyLongPress(final String source, final int keyCode) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingKeyLongPress(source, keyCode);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
			return true;
		}
		return false;
	}

	public boolean onKeyUp(final String source, final int keyCode) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingKeyUp(source, keyCode);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
			return true;
		}
		return false;
	}

	public boolean onMove(final String source, final int nAltitude, final int nAzimuth, final int nTrigger, final int nSide) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						synchronized(mCallbackSync){
							if(mCallback != null)
								mCallback.onMojingMove(source, nAltitude, nAzimuth, nTrigger, nSide);
						}
					}
					catch(Exception e){
						MojingSDK.LogError(e.toString());
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Interval floor is 3 ms: 1 becomes 3, while 20 stays 20.
	 */
	public void setRepeat(boolean isRepeat, int intervalMS) {
		mRepeatEvent = isRepeat;
		if(intervalMS > 3)
			mRepeatInterval = intervalMS;
		else
			mRepeatInterval = 3;
	}

	/**
	 * Floor is 50 ms: 10 becomes 50, while 3000 stays 3000.
	 */
	public void setLongPressTime(int ms) {
		if(ms > 50)
			mLongPressMS = ms;
		else 
			mLongPressMS = 50;
	}

	public int getLongPressTime() {
		return mLongPressMS;
	}

	public boolean isRepeatSendKeyEvent() {
		return mRepeatEvent;
	}

	public int getRepeatInterval() {
		return mRepeatInterval;
	}
	
	/**
	 * Accepts 0 to 2; for example 3 is rejected, leaving mUsage unchanged and returning false.
	 */
	public boolean setUsage(int mode) {
		if(mode>=USAGE_JOYSTICK && mode<USAGE_LAST ) {
			mUsage = mode;
			setUsage();
			return true;
		}
		return false;
	}

    /**
     * Field initializers run before the constructor body, so the adapter is fetched once per
     * manager.
     */
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Reads state through the singleton because the receiver is registered once and
	    	// outlives calls to ConnectJoyStick.
	    	MojingJoyStickManager manager = MojingJoyStickManager.getMojingJoyStickManager();
	    	BluetoothDevice device;
	    	int newstate = BluetoothDevice.BOND_NONE;
	        switch (action) {
	        	case BluetoothAdapter.ACTION_STATE_CHANGED:
			    	// A missing extra counts as STATE_OFF.
			    	int newAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			    	MojingSDK.LogTrace("MojingJoyStickManager - BluetoothAdapter: "+ action +" - new state"+ newAdapterState);
		        	synchronized(mCallbackSync){
		        		manager.mBluetoothState = newAdapterState;
		        		if(mCallback != null)
		        			manager.mCallback.onBluetoothAdapterStateChanged(newAdapterState);
		        	}
			        break;
	        	case BluetoothDevice.ACTION_ACL_CONNECTED:
			    	device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    	newstate = device.getBondState();
			        MojingSDK.LogTrace("MojingJoyStickManager - ACTION_ACL_CONNECTED: "+device.getName() + device.getAddress() + " : " + newstate);
			    	// Only bonded devices are handled. The task first runs after 500 ms and then
			    	// every 1000 ms, with up to three creation attempts at 500, 1500 and 2500 ms.
			    	if(newstate == BluetoothDevice.BOND_BONDED ){
	                    Timer timer = new Timer();
	                    FindJoyStickTask task = new FindJoyStickTask(timer, device, true);
	                    timer.schedule(task, 500, 1000);
			    	}
			    	break;
	        	case BluetoothDevice.ACTION_ACL_DISCONNECTED:
	        	case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
			    	device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    	newstate = device.getBondState();
			        MojingSDK.LogTrace("MojingJoyStickManager - ACTION_ACL_DISCONNECTED: "+device.getName() + device.getAddress() + " : " + newstate);

			    	if(newstate == BluetoothDevice.BOND_BONDED ){
				        MojingSDK.LogTrace("MojingJoyStickManager - RemoveDevice: "+device.getName() + device.getAddress());
				        // Mojing3 is removed at once on the receiver's thread. Other names go
				        // through a removal task that stops after its first run, so the 5000 ms
				        // period never fires again.
				        if(device.getName().contentEquals("Mojing3")){
				        	manager.RemoveDevice(device);
				        }
				        else{
				        	Timer timer = new Timer();
		                    FindJoyStickTask task = new FindJoyStickTask(timer, device, false);
		                    timer.schedule(task, 500, 5000);
				        }
			    	}
			    	break;
		        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
			    	device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    	newstate = device.getBondState();
			        MojingSDK.LogTrace("MojingJoyStickManager - BOND_STATE_CHANGED: "+device.getName() + device.getAddress() + " : " + newstate);
			    	
			        switch (newstate) {
			            case BluetoothDevice.BOND_BONDING:
			                break;
			            // A newly bonded device takes the same retry path as an ACL connect; other
			            // bond states are ignored.
			            case BluetoothDevice.BOND_BONDED:				
			                Timer timer = new Timer();
			                FindJoyStickTask task = new FindJoyStickTask(timer, device, true);
			                timer.schedule(task, 500, 1000);
			                break;
			            case BluetoothDevice.BOND_NONE:
			            default:
			                break;
			            }		
    				break;
    			case BluetoothDevice.ACTION_CLASS_CHANGED:
    			default:                
    				break;        
	        }
	      }
	};
    
	/**
	 * Each task owns the Timer it runs on and cancels that timer when mTries reaches 0.
	 */
	public class FindJoyStickTask extends TimerTask
    {
    	private BluetoothDevice mDevice = null;
		private Timer mTimer = null;
		private boolean mIsAdd = true;
		/**
		 * Attempt budget for adding; removal always ends after one run.
		 */
		private int mTries = 3;
    	   
    	public FindJoyStickTask(Timer timer, BluetoothDevice device, boolean isConnected){
    		mTimer = timer;
    		mDevice = device;
    		mIsAdd = isConnected; // device is connect
    	}
        public void run() {
        	try{
        		MojingJoyStickManager manager = MojingJoyStickManager.getMojingJoyStickManager();
				if(mIsAdd){
					 // A failed creation uses up one attempt, while success sets mTries to 0 to
					 // stop the timer.
					 if (!manager.CreateDevice(mDevice)){
			    		 mTries --;
	        		 }
			    	 else{
			    		 mTries = 0;
			    	 }
				}
				else{
					manager.RemoveDevice(mDevice);
					 mTries = 0;
				}
			}
        	catch(Exception e){
				MojingSDK.LogError(e.toString());
				// Any exception also stops the timer, so a device that throws is not retried.
				mTries = 0;
        	}
			if(mTries == 0){
				// Cancelling stops later runs; clearing the fields drops this task's references to
				// the timer and the device.
				mTimer.cancel();
				mTimer = null;
				mDevice = null;
			}
        }
    }
    
	/**
	 * Events from devices without an InputDevice, or whose name matches no stored controller,
	 * return false so the activity handles them normally.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {	
		if (event.getDevice() == null)
			return false;
		MojingJoyStickBase joyStickBase = getDevice(event.getDevice().getName());
		if (joyStickBase != null){
			return joyStickBase.dispatchKeyEvent(event);
		}
		return false;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (event.getDevice() == null)
			return false;
		MojingJoyStickBase joyStickBase = getDevice(event.getDevice().getName());
		if (joyStickBase != null){
			return joyStickBase.dispatchGenericMotionEvent(event);
		}
		
		return false;
	}

	/**
	 * Every read goes through ai.metaData, which Android leaves null when the activity declares
	 * none. The exception is caught and logged, and settings not yet applied keep their defaults.
	 * A failure stops the settings and creator registrations that follow.
	 */
	public void ParseMetaData(Activity activity) {
		try{
			ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

			// getInt without a default gives 0 for a missing key, which setLongPressTime raises to
			// 50 ms, not 3000.
			setLongPressTime(ai.metaData.getInt("com.cyveto.mojing.joystick.LongPressTime"));
			setRepeat(ai.metaData.getBoolean("com.cyveto.mojing.joystick.SendRepeatKeyEvent", false), 
					ai.metaData.getInt("com.cyveto.mojing.joystick.RepeatKeyEventInterval", 15) );
			// The gamepad mode is on by default: 5-key, or 9-key when 8DirectionGamePad is set;
			// setting it to false selects joystick mode.
			if (ai.metaData.getBoolean("com.cyveto.mojing.joystick.TranslateJoystickToGamePad", true)){
				if (ai.metaData.getBoolean("com.cyveto.mojing.joystick.8DirectionGamePad", false))
					setUsage(MojingJoyStickManager.USAGE_GAMEPAD_9KEY);
				else 
					setUsage(MojingJoyStickManager.USAGE_GAMEPAD_5KEY);
			} else {
				setUsage(MojingJoyStickManager.USAGE_JOYSTICK);
			}
			setUsePadCenterKey(ai.metaData.getBoolean("com.cyveto.mojing.joystick.SendPadCenterKeyEvent", false));
			
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.mojing1", false)){
				AddJoySupportedJoystick(MojingJoyStickMojing1.mojing1Creator);
				MojingSDK.LogTrace("Add mojing1 joystick support");
			}		
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.mojing2", false)){
				AddJoySupportedJoystick(MojingJoyStickMojing2.mojing2Creator);
				MojingSDK.LogTrace("Add mojing2 joystick support");
			}		
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.mojing3", false)){
				AddJoySupportedJoystick(MojingJoyStickMojing3.mojing3Creator);
				MojingSDK.LogTrace("Add mojing3 joystick support");
			}		
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.xiaomi", false)){
				AddJoySupportedJoystick(MojingJoyStickXiaoMi.joystickXiaomiCreator);
				MojingSDK.LogTrace("Add xiaomi joystick support");
			}		
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.icade", false)){
				AddJoySupportedJoystick(MojingJoyStickiCade.joystickiCadeCreator);
				MojingSDK.LogTrace("Add iCADE joystick support");
			}		
			if(ai.metaData.getBoolean("com.cyveto.mojing.joystick.use.hid", false)){
				AddGeneralHidJoystick();
				MojingSDK.LogTrace("Add general HID joystick support");
			}		
			
			
		}
		catch(Exception e){
			MojingSDK.LogError("Get meta-data error: " + e.toString() );
		}
		
		
	}

	/**
	 * Subscribes to adapter state, bond and ACL connect and disconnect broadcasts. CLASS_CHANGED
	 * is registered, but the receiver takes no action on it.
	 */
	private void RegisterJoyStickReceiver(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		activity.registerReceiver(receiver , filter);
		isRegisterJoyStickReceiver = true;
	}
	
	private void UnregisterJoyStickReceiver(Activity activity){
		activity.unregisterReceiver(receiver);
		isRegisterJoyStickReceiver = false;
	}

	public boolean isUsePad8Direction() {
		return USAGE_GAMEPAD_9KEY==mUsage;
	}

	public boolean isUsePadCenterKey() {
		return mIsSendPadCenterKeyEvent;
	}

	public void setUsePadCenterKey(boolean isSendPadCenterKeyEvent) {
		mIsSendPadCenterKeyEvent = isSendPadCenterKeyEvent;
	}
	private boolean mIsSendPadCenterKeyEvent = false;

    /**
     * Appends a space, then strips every trailing space: "ab  " becomes "ab".
     */
    private String TrimEnd(String message) {   
        message = message + " ";   
        while(message.endsWith(" ")){   
            message=message.substring(0,message.length()-1);   
          }   
        return message;   
    }
	public MojingJoyStickCallback getCallback() {
		return mCallback;
	}

	/**
	 * A newly attached callback is told the current adapter state at once; reattaching the same
	 * callback, or passing a non-callback activity, sends nothing. The activity is stored either
	 * way, so events are still posted through it.
	 */
	public void setCallback(Activity activity) {
		MojingJoyStickCallback callback = null;
		if(activity instanceof MojingJoyStickCallback){
			callback = (MojingJoyStickCallback)activity;
		}
		mActivity = activity;
		synchronized(mCallbackSync){
			if(callback!=null && mCallback!=callback){
				callback.onBluetoothAdapterStateChanged(mBluetoothState);
			}
			mCallback = callback;
		}
	}
}
