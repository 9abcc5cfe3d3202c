/*
 * Turns stick or hat positions into D-pad style key events for MojingJoyStickManager.
 * dispatchJoyStickMovement maps x and y, on a 16384 full scale, to a center, four-way or eight-way
 * key. checkAndInitKeyState then compares that key with the previous one and sends key up, key
 * down, repeat or long-press notices, all tagged with mName such as "<name>/100".
 */
package com.cyveto.mojing.input.joystick;

import android.view.KeyEvent;

/**
 * 把手柄事件转化为键盘事件
 */
public class JoystickToGamepad {
	int mX;
	int mY;
	/**
	 * -1 means no key. mKeyDownNow is set on each movement, and mKeyDownLast is the key last
	 * reported down.
	 */
	int mKeyDownLast = -1;
	int mKeyDownNow = -1;

	MojingJoyStickManager mManager;

	final int max = 16384;
	/**
	 * Half-width of the dead zone, a quarter of full scale: when both x and y are below 4096 in
	 * magnitude, the key is KEYCODE_DPAD_CENTER.
	 */
	final int center = 4096;

	/** 上次按下后第一次长按通知时间 */
	long mDownTimeLast = -1;
	/** 上次repeat时间 */
	long mEventTimeLast = -1;
	
	int mAxis = 0;
	
	String mName = null;

	public JoystickToGamepad(String name, int axis){
		mManager = MojingJoyStickManager.getMojingJoyStickManager();
		mAxis = axis;
		mName = name + "/" + axis;
	}
	
	/**
	 * 检查按键状态的变化并发送相应事件
	 */
	private void checkAndInitKeyState(long eventTime){
		// The same key is still held. Timing is checked only when a movement arrives, so nothing
		// fires between events.
		if(mKeyDownNow == mKeyDownLast){
			if(!mManager.isUsePadCenterKey() && mKeyDownNow == KeyEvent.KEYCODE_DPAD_CENTER){
				return;
			}

			if(eventTime - mDownTimeLast > mManager.getLongPressTime()) {
				mManager.onKeyLongPress(mName, mKeyDownLast);

				// Resetting the press time makes the long press fire again after every further
				// getLongPressTime() while the key stays held.
				mDownTimeLast = eventTime;
				mEventTimeLast = eventTime;
			}else if(mManager.isRepeatSendKeyEvent()){
				// Repeats are timed by event time, the same clock as long press and mEventTimeLast.
				if(eventTime - mEventTimeLast >= mManager.getRepeatInterval()) {
					mManager.onKeyDown(mName, mKeyDownLast);
					mEventTimeLast = eventTime;
				}
			}

		}else{
			if(mKeyDownLast != -1){
				if(mManager.isUsePadCenterKey() || mKeyDownLast != KeyEvent.KEYCODE_DPAD_CENTER){
					mManager.onKeyUp(mName, mKeyDownLast);
				}
			}

			if(mManager.isUsePadCenterKey() || mKeyDownNow != KeyEvent.KEYCODE_DPAD_CENTER){
				mManager.onKeyDown(mName, mKeyDownNow);
			}

			mKeyDownLast = mKeyDownNow;

			mDownTimeLast = eventTime;
			mEventTimeLast = eventTime;
		}
	}
	
	public boolean dispatchJoyStickMovement(int x, int y, long eventTime) {
		if(x > -center && x < center && y > -center && y < center){
			mKeyDownNow = KeyEvent.KEYCODE_DPAD_CENTER;
		}else{
			if(mManager.isUsePad8Direction()){
				// The thresholds are tan 22.5° and tan 67.5°. x == 0 with y nonzero gives an
				// infinite ratio and lands on up or down. For example, x=16384 and y=8192 give
				// 0.5, a diagonal, and y > 0 picks 202.
				float tan = Math.abs((float)y/x);
				
				if(tan < 0.41421356237f){
					// 0-22.5
					if(x > 0){
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_RIGHT;
					}else{
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_LEFT;
					}
				}else if(tan < 2.41421356237f){
					// 22.5-67.5
					if(x > 0){
						if(y > 0){
							mKeyDownNow = 202;	// 右下
						}else{
							mKeyDownNow = 203;	// 右上
						}
					}else{
						if(y > 0){
							mKeyDownNow = 200;	// 左下
						}else{
							mKeyDownNow = 201;	// 左上
						}
					}
				}else{
					//>67.5
					if(y > 0){
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_DOWN;
					}else{
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_UP;
					}
				}
				
			}else{
				float tan = Math.abs((float)y/x);
				
				// An exact diagonal (ratio 1) resolves to up or down; positive y is down.
				if(tan >= 1){
					// 上下
					if(y > 0)
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_DOWN;
					else
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_UP;
				}else{
					// 左右
					if(x > 0)
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_RIGHT;
					else
						mKeyDownNow = KeyEvent.KEYCODE_DPAD_LEFT;
				}
			}
		}

		checkAndInitKeyState(eventTime);

		return true;
	}
}
