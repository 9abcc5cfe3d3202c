/*
 * Tracks one key's up/down state and turns repeated status reports into manager events. A change
 * of status sends a key down or up, and a key held down sends a long press on each down report
 * after the manager's long-press time.
 */
package com.cyveto.mojing.input.joystick;

public class MojingKeyStatus{
    public static final int KEY_DOWN = 1;
    public static final int KEY_UP = 0;
    
	public int mKeyCode = 0;
	public int mStatus = 0;
	public long mDownTime = 0;
	public boolean mIsRepeat = false;
	MojingJoyStickManager mManager = null;
	String mName = null;
	
	public MojingKeyStatus(MojingJoyStickManager manager,int keyCode,String name)
	{
		mManager  = manager;
		mKeyCode = keyCode;
		mName = name;
	}
	
	public void SetKeyStatus(int status)
	{
		// Any status other than KEY_UP counts as down. The initial state is KEY_UP, so a first up
		// report does nothing.
		if(status != mStatus){
			if(status == KEY_UP){
				mManager.onKeyUp(mName, mKeyCode);
			}
			else{
				mManager.onKeyDown(mName, mKeyCode);
				mDownTime = System.currentTimeMillis();
			}
			mStatus = status;
		}
		else{
			if(mStatus == KEY_DOWN){
				if((System.currentTimeMillis() - mDownTime) > mManager.getLongPressTime()){
		            mManager.onKeyLongPress(mName, mKeyCode);
				}
			}
		}
	}
}
