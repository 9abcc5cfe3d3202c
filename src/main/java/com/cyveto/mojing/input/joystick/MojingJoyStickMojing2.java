/*
 * Decodes a gamepad whose analog stick packs an 8-bit position and a check value into two axis
 * readings, and remaps three shoulder buttons to ENTER, BACK and MENU. For each joystick move,
 * onJoystickMotion reads both axes and getProcData unpacks them into AdcX, AdcY and the expected
 * check sumX. getCheckSum then recomputes the check from AdcX and AdcY, and only a match yields a
 * centred offset. dispatchGenericMotionEvent scales that offset and sends it either to the manager
 * or to the device state. AdcX, AdcY and sumX are instance fields shared by these steps, so
 * getProcData must run before getCheckSum.
 */
package com.cyveto.mojing.input.joystick;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

public class MojingJoyStickMojing2 extends MojingJoyStickHIDGeneral
{
	static final String[] mJoystickName = {"Mojing"};
	/**
	 * Factory that builds this joystick only when the reported device name is supported, and
	 * otherwise returns null.
	 */
	public static MojingJoyStickCreator mojing2Creator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager mgr,String DeviceName,String DeviceID)
		{			
			if(IsSupportedJoyStick(DeviceName)){
				return new MojingJoyStickMojing2(mgr);
			}
			return null;
		}
	};

	public MojingJoyStickMojing2(MojingJoyStickManager manager) {
		super(manager);
		super.joystickNameArray = mJoystickName;
	}

	@Override
	protected void OnConnected(String DeviceID, String DeviceName){
		super.OnConnected(DeviceID, DeviceName);

		// Setup Mojing button mapping
	    InputDeviceState Dstate = mInputDeviceStates.get(Integer.parseInt(DeviceID));
	    if(Dstate != null){
			Dstate.mKeys.clear();
		    Dstate.mKeys.put(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_ENTER);
		    Dstate.mKeys.put(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BACK);
		    Dstate.mKeys.put(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_MENU);
		}
	}
    // Mojing stuff
	private int AdcX;
	private int AdcY;
	private int sumX;
    /**
     * Pads AdcX and AdcY to 8-character binary strings, so index 0 is bit 7. It counts the zero
     * bits at X bits 6, 4, 2 and 0, the one bits at Y bits 7, 5, 3 and 1, and adds two for each
     * mismatch of X7/Y6, X5/Y4, X3/Y2 and X1/Y0. Example: AdcX = AdcY = 128 gives 4 + 1 + 2*1 = 7.
     */
    private int getCheckSum(){
		int sumX=0; 
		String statusX=Integer.toBinaryString(AdcX);
		String statusY=Integer.toBinaryString(AdcY);
		
		int lengthX=statusX.length();
		int lengthY=statusY.length();
		if(lengthX<8){
			int temp=8-lengthX;
			int i;
			for(i=0;i<temp;i++){
				statusX="0"+statusX;
			}
		}
		if(lengthY<8){
			int temp=8-lengthY;
			int i;
			for(i=0;i<temp;i++){
				statusY="0"+statusY;
			}
		}
		if(statusX.substring(1, 2).equals("0")){
			sumX++;
		}
		if(statusX.substring(3, 4).equals("0")){
			sumX++;
		}
		if(statusX.substring(5, 6).equals("0")){
			sumX++;
		}
		if(statusX.substring(7, 8).equals("0")){
			sumX++;
		}
		
		int sumY=0;
		if(statusY.substring(0, 1).equals("1")){
			sumY++;
		}
		if(statusY.substring(2,3).equals("1")){
			sumY++;
		}
		if(statusY.substring(4,5).equals("1")){
			sumY++;
		}
		if(statusY.substring(6,7).equals("1")){
			sumY++;
		}
		
		int sumXY=0;
		if(statusX.charAt(0)==statusY.charAt(1)){
			sumXY=0;
		}
		else{
			sumXY+=1;
		}
		
		if(statusX.charAt(2)==statusY.charAt(3)){
			
		}
		else{
			sumXY+=1;
		}
		
		if(statusX.charAt(4)==statusY.charAt(5)){
			
		}
		else{
			sumXY+=1;
		}
		
		if(statusX.charAt(6)==statusY.charAt(7)){
			
		}
		else{
			sumXY+=1;
		}
		sumX+=sumY;
		sumX+=2*sumXY;
		if(sumX>16){
			sumX-=16;
		}
		return sumX;
	}
	
	/**
	 * AdcX takes x bits 9-10 as its bits 0-1, x bits 0-3 as bits 2-5, and x bits 7-8 as bits 6-7;
	 * AdcY is built the same way from y. The expected check takes x bits 4-6 as its bits 3-5 and y
	 * bits 4-6 as its bits 0-2. Zero on both axes maps to the centre, 128.
	 */
	private void getProcData(int x,int y){
		if(x==0&&y==0){
			AdcX=128;
			AdcY=128;
			sumX=0;
		}
		else{
			AdcX=(x>>9)&3;
			AdcX|=((x<<2)&0x3C);
			AdcX|=((x>>1)&0xC0);
			sumX=(x>>1)&0x38;
			AdcY=(y>>9)&3;
			AdcY|=((y<<2)&0x3c);
			AdcY|=((y>>1)&0xC0);
			sumX|=((y>>4)&7);
		}
	}
	
    // Event dispatch
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	String deviceName = event.getDevice().getName();
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		int deviceId = event.getDeviceId();
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if(state == null)
			return true;
		
		// Translates the hardware key code through this device's mapping before forwarding it.
		keyCode = state.mKeys.get(keyCode);
		
		switch(action){
		case KeyEvent.ACTION_DOWN:
			// A first press reports a key down. Auto-repeats held longer than the manager's
			// long-press time report a long press, and earlier repeats report another key down.
			if(event.getRepeatCount() == 0){
				return mManager.onKeyDown(deviceName,keyCode);
			}
			else{
				if((event.getEventTime() - event.getDownTime())>mManager.getLongPressTime()){
					return mManager.onKeyLongPress(deviceName,keyCode);
				}
				else{
					return mManager.onKeyDown(deviceName,keyCode);
				}
			}
			
		case KeyEvent.ACTION_UP:
			return mManager.onKeyUp(deviceName,keyCode);
		}
		// Actions other than down and up, and events from unknown devices, are consumed without
		// being forwarded.
		return true;
    }
    
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Check that the event came from a joystick since a generic motion event
        // could be almost anything.
    	if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
            MojingSDK.LogTrace( "MotionEvent with source " + event.getSource());
            return false;
        }
    	if(event.getAction() != MotionEvent.ACTION_MOVE) {
    		MojingSDK.LogTrace( "MotionEvent with action " + event.getAction());
    		return false;
    	};
        
        final int historySize = event.getHistorySize();
        
        InputDeviceState Dstate = getInputDeviceState(event);
        if(Dstate == null){
        	return false;
        }
        
    	int[] moves = onJoystickMotion(Dstate, event);
    	int x = moves[0];
    	int y = moves[1];
    	MojingSDK.LogTrace( "Motion position [" + (x) + ", " + (y) + "]"+ ", " + (historySize) + " move arrived together.");
    	
		// Offsets of -128..127 become -16384..16256.
		x *= 128;
		y *= 128;
		
		// In joystick mode the manager receives the move directly; otherwise the device state
		// dispatches it along with the event time.
		if(mUsage == MojingJoyStickManager.USAGE_JOYSTICK){
			return mManager.onMove(Dstate.getDevice().getName(), 100,x,y,0);
		}
		else{
			return Dstate.dispatchJoyStickMovement(100, x, y, event.getEventTime());
		}
    }
    
    
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class KeyState{
    	public int keycode;
    	public int action;
    	public int repeat;
    	public long downtime;
    }
    
    /**
     * The same result array is returned on every call, so callers must read it before the next
     * motion event.
     */
    private final int[] mValues = new int[2];
    private final int[] mCheckValues = new int[2]; 
    public int[] onJoystickMotion(InputDeviceState Dstate,MotionEvent event) {
    	int AxisID;
    	int AxisVal;
		mValues[0] = 0;
		mValues[1] = 0;

		try {
			for(int i=0;i<2;i++){
				AxisID = Dstate.getAxis(i);
				// The axis value is scaled by 4096 and truncated so that getProcData can unpack
				// its bits.
				AxisVal = (int) (event.getAxisValue(AxisID) * 4096);
				// Values are stored by axis id, so the ids must be 0 and 1. Any other id throws,
				// the exception is caught, and the result stays 0,0.
				mCheckValues[AxisID] = AxisVal;
			}
			
			getProcData(mCheckValues[0], mCheckValues[1]);
			int check =getCheckSum();
			// A sample that fails the check stays 0,0. With both axes at 0 the check computes 7
			// against an expected 0, so the centre also reads as 0,0.
			if(check==sumX){
				mValues[0] = AdcX - 128;
				mValues[1] = AdcY - 128;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MojingSDK.LogError(ex.toString());
		}
		return mValues;
	}
}
