package com.cyveto.mojing.input.joystick;

import com.cyveto.mojing.MojingSDK;

public class MojingJoyStickHID extends MojingJoyStickHIDGeneral {	 
	static public MojingJoyStickCreator joystickHidCreator = new MojingJoyStickCreator(new String[0]) {
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager manager, String deviceName, String deviceID){
			MojingJoyStickBase joystick = new MojingJoyStickHID(manager);
			MojingSDK.LogTrace("Joystick: " + deviceName);
			((MojingJoyStickHID) joystick).mJoystickName[0] = deviceName;
			joystick.joystickNameArray = ((MojingJoyStickHID) joystick).mJoystickName;
			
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
