/*
 * HID joystick whose shared creator starts with an empty name list. Each joystick it builds gets
 * its own one-element list holding the given device name, so that instance's IsSupportedJoyStick
 * matches only that name.
 */
package com.cyveto.mojing.input.joystick;

import com.cyveto.mojing.MojingSDK;

public class MojingJoyStickHID extends MojingJoyStickHIDGeneral {	 
	static public MojingJoyStickCreator joystickHidCreator = new MojingJoyStickCreator(new String[0]) {
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager manager, String deviceName, String deviceID){
			MojingJoyStickHID joystick = new MojingJoyStickHID(manager);
			MojingSDK.LogTrace("Joystick: " + deviceName);
			joystick.mJoystickName[0] = deviceName;
			joystick.joystickNameArray = joystick.mJoystickName;
			
			return joystick;
		} 
	};

	private String mJoystickName[]  = new String[]{
		""
	};
	
	public MojingJoyStickHID(MojingJoyStickManager manager) {
		super(manager);	

	}

}
