/*
 * Decodes a gamepad whose analog stick packs each 8-bit position and a check value into two axis
 * readings, and forwards only samples whose check matches. For each joystick move,
 * onJoystickMotion reads both axes and getProcData unpacks them into the instance fields AdcX,
 * AdcY and sumX. getCheckSum then recomputes the check from AdcX and AdcY for comparison with
 * sumX, so the two calls must run in that order. The resulting offset goes either to the manager
 * or to the device state, depending on mUsage.
 */
package com.cyveto.mojing.input.joystick;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.cyveto.mojing.MojingSDK;

public class MojingJoyStickNewgamepad extends MojingJoyStickHIDGeneral
{
	static final String[] mJoystickName = {"Newgamepad N1 Pro"};
	public static MojingJoyStickCreator newgamepadCreator = new MojingJoyStickCreator(mJoystickName){
		@Override
		public MojingJoyStickBase CreatJoystick(MojingJoyStickManager mgr,String DeviceName,String DeviceID)
		{			
			if(IsSupportedJoyStick(DeviceName)){
				return new MojingJoyStickNewgamepad(mgr);
			}
			return null;
		}
	};

	public MojingJoyStickNewgamepad(MojingJoyStickManager manager) {
		super(manager);
		super.joystickNameArray = mJoystickName;
	}

    // Mojing stuff
	private int AdcX;
	private int AdcY;
	private int sumX;
    /**
     * Pads AdcX and AdcY to 8-character binary strings, so index 0 is bit 7. It adds the zero bits
     * at X bits 6, 4, 2 and 0, the one bits at Y bits 7, 5, 3 and 1, and two for each mismatch of
     * X7/Y6, X5/Y4, X3/Y2 and X1/Y0. Example: AdcX = AdcY = 128 gives 4 + 1 + 2 = 7.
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
	 * Each byte is rebuilt from bits 9-10, 0-3 and 7-8 of its raw value, placed from low to high.
	 * The expected check takes x bits 4-6 as its bits 3-5 and y bits 4-6 as its bits 0-2. Zero on
	 * both axes maps to the centre, 128.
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
    	
        InputDeviceState Dstate = getInputDeviceState(event);
        if(Dstate == null){
        	return false;
        }
        
        MojingSDK.LogTrace( "Motion position --- decriptioning");
    	int[] moves = onJoystickMotion(Dstate, event);
    	int x = moves[0];
    	int y = moves[1];
    	MojingSDK.LogTrace( "Motion position [" + (x) + ", " + (y) + "]");
		
		// Both paths send the raw offset of -128..127 multiplied by 128.
		if(mUsage == MojingJoyStickManager.USAGE_JOYSTICK){
			return mManager.onMove(Dstate.getDevice().getName(), 100,x * 128,y * 128,0);
		}
		else{
			return Dstate.dispatchJoyStickMovement(100, x * 128, y * 128, event.getEventTime());
		}
    }
    
    
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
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
				// The axis value is scaled by 4096 and truncated so its raw bits can be unpacked.
				AxisVal = (int) (event.getAxisValue(AxisID) * 4096);
				// Values are indexed by axis id, so only ids 0 and 1 fit. Other ids throw, the
				// exception is caught, and the result stays 0,0.
				mCheckValues[AxisID] = AxisVal;
			}
			
			getProcData(mCheckValues[0], mCheckValues[1]);
			int check =getCheckSum();
			// Samples that fail the check stay 0,0. Both axes at 0 compute a check of 7 against an
			// expected 0, so the centre also yields 0,0.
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
