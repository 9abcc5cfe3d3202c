/*
 * Gamepad handler matched by the device name in mJoystickName. It drops the D-pad keys and passes
 * every other key event on to the general HID handling.
 */
package com.cyveto.mojing.input.joystick;

import android.view.KeyEvent;

public class MojingJoyStickXiaoMi extends MojingJoyStickHIDGeneral
{
	static final String[] mJoystickName = {"小米蓝牙手柄"};
	/**
	 * Builds this handler only for a supported device name, and otherwise returns null.
	 */
	public static MojingJoyStickCreator joystickXiaomiCreator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager mgr,String DeviceName,String DeviceID)
		{			
			if(IsSupportedJoyStick(DeviceName)){
				return new MojingJoyStickXiaoMi(mgr);
			}
			return null;
		}
	};

	// Constructor
	public MojingJoyStickXiaoMi(MojingJoyStickManager manager) {
		super(manager);
		super.joystickNameArray = mJoystickName;
	}
	
    // Event dispatch
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	switch (event.getKeyCode()) {
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    		// D-pad keys are consumed without being forwarded
    		return true;
    	default:
    		return super.dispatchKeyEvent(event);
        }
    }
}
