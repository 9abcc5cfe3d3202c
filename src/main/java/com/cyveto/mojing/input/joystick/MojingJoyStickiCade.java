/*
 * Translates a gamepad that reports each button as letter key events into key downs and ups sent
 * to the manager. The factory saves the reported device name on the new instance, and
 * dispatchKeyEvent uses that name when forwarding. Every key event is consumed.
 */
package com.cyveto.mojing.input.joystick;

import android.view.KeyEvent;

public class MojingJoyStickiCade extends MojingJoyStickHIDGeneral{
	
	static final String[] mJoystickName = {"BETOP 2585 iCA     "}; // with blanks at end!

	public static MojingJoyStickCreator joystickiCadeCreator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager mgr,String DeviceName,String DeviceID)
		{			
			if(IsSupportedJoyStick(DeviceName)){
				MojingJoyStickiCade joystick=new MojingJoyStickiCade(mgr);
				// Saved so that forwarded events carry the name the device reported.
				joystick.mDeviceName=DeviceName;
				return joystick;
			}
			return null;
		}
	};

	// Constructor
	public MojingJoyStickiCade(MojingJoyStickManager manager) {
		super(manager);
		super.joystickNameArray = mJoystickName;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Each button is reported as letter keys: one letter for press, another for release
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
 			int keyCode=event.getKeyCode();
			switch(keyCode) {
	    	case KeyEvent.KEYCODE_A:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT); 	break;
	    	case KeyEvent.KEYCODE_C:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT); 	break;
	    	case KeyEvent.KEYCODE_D:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT); 	break;
	    	case KeyEvent.KEYCODE_E:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_UP); 	break;
	    	case KeyEvent.KEYCODE_F:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_A); 	break;
	    	case KeyEvent.KEYCODE_G:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_SELECT); 	break;
	    	case KeyEvent.KEYCODE_H:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_B); 	break;
	    	case KeyEvent.KEYCODE_I:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_L1); 	break;
	    	case KeyEvent.KEYCODE_J:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_X); 	break;
	    	case KeyEvent.KEYCODE_K:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_R1); 	break;
	    	case KeyEvent.KEYCODE_L:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_START); 	break;
	    	case KeyEvent.KEYCODE_M:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_L1); 	break;
	    	case KeyEvent.KEYCODE_N:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_X); 	break;
	    	case KeyEvent.KEYCODE_O:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_SELECT); 	break;
	    	case KeyEvent.KEYCODE_P:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_R1); 	break;
	    	case KeyEvent.KEYCODE_Q:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT); 	break;
	    	case KeyEvent.KEYCODE_R:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_B); 	break;
	    	case KeyEvent.KEYCODE_T:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_Y); 	break;
	    	case KeyEvent.KEYCODE_U:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_A); 	break;
	    	case KeyEvent.KEYCODE_V:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_START); 	break;
	    	case KeyEvent.KEYCODE_W:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_UP); 	break;
	    	case KeyEvent.KEYCODE_X:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN); 	break;
	    	case KeyEvent.KEYCODE_Y:	 mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_Y); 	break;
	    	case KeyEvent.KEYCODE_Z:	 mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN); 	break;
	    	// Letters with no case, such as B or S, are ignored.
	    	default: break;
			}
		}
		// Returns true for every event, whether or not it was mapped.
		return true;
	}
}
