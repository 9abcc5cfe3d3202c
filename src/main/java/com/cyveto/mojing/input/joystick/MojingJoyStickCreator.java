/*
 * Factory base that pairs a list of device names with CreatJoystick, so a caller can check a name
 * with IsSupportedJoyStick before creating the matching joystick object.
 */
package com.cyveto.mojing.input.joystick;

abstract public class MojingJoyStickCreator {
	protected String[] joystickNameArray;
	
	MojingJoyStickCreator(String[] array){
		joystickNameArray = array;
	}
	abstract public MojingJoyStickBase CreatJoystick(MojingJoyStickManager manager, String DeviceName, String DeviceID);
	public boolean IsSupportedJoyStick(String DeviceName){ 
		boolean isSupported = false; 
		for (String joyName:joystickNameArray){
			if (joyName.equals(DeviceName)){
				isSupported = true;
				break;
			}
		}
		
		return isSupported;
	}
}
