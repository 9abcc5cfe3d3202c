/*
 * Tracks per-device joystick state for an Android InputDevice. The constructor collects every
 * joystick-class axis id, assigns the hat to the D-pad fields and X/Y and Z/RZ to the left and
 * right sticks, and puts all remaining axes in mAxisOther. Each read scales an axis from a
 * MotionEvent by 16384 and compares it with the last value cached for that axis id, so only
 * changes are reported. Stick and other-axis reads share one result buffer, while hat changes go
 * to the JoystickToGamepad registered under id 100.
 */
package com.cyveto.mojing.input.joystick;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

public class InputDeviceState {
	/* 0: 再扫描阶段 */
	public static final int SCANNING = 0;
	/* 2: 未连接时阶段 */
	/* 1: 连接之后阶段 */
	public static final int UNCONNECTED = 2;
	public static final int CONNECTED = 1;

    public int mScanningState = SCANNING;
    /**
     * Maps key code to a pressed flag (nonzero means down). It is filled by callers and read by
     * position: isKeyPressed and getKeyCode take an index from 0 to getKeyCount()-1, not a key
     * code.
     */
    public final SparseIntArray mKeys;
    private final InputDevice mDevice;
	private final int[] mAxis;
	/**
	 * Shared scratch buffer returned by the left, right and other-axis reads. Each call overwrites
	 * it, so use or copy a result before the next read. The size fits the worst case where every
	 * other axis changes: a count at index 0 plus pairs from index 1.
	 */
	private final int[] mAxisValues;    //axisCount * 2 + 1 + 1
	/**
	 * Indexed directly by axis id, so it needs the largest id plus one slot. It holds the last
	 * scaled value and starts at 0, so an axis first read as 0.0 is not reported as changed.
	 */
	private final int[] mAxisOldValues; //max + 1 + 1
	private final int[] mAxisOther;
    
    int		padX = -1;
    int 	padY = -1;
    int		leftX = -1;
    int		leftY = -1;
    int		rightX = -1;
    int		rightY = -1;

	public boolean isKeyPressed(int index){
		return mKeys.valueAt(index) != 0;
	}

	public int getKeyCount(){
		return mKeys.size();
	}

	public int getKeyCode(int index){
		return mKeys.keyAt(index);
	}

	public int[] getLeftAxisValues(MotionEvent event){
		if(leftX < 0 || leftY < 0)
			return null;

		int lastX = mAxisOldValues[leftX];
		int lastY = mAxisOldValues[leftY];

		// Scaling adds 0.499 and then truncates toward zero: 0.5 gives 8192, 1.0 gives 16384 and
		// -1.0 gives -16383. The buffer comes back as [x, y] only when either value moved; null
		// means no change.
		int x = (int) (event.getAxisValue(leftX) * 16384 + 0.499f);
		int y = (int) (event.getAxisValue(leftY) * 16384 + 0.499f);
		if(x != lastX || y != lastY){
			mAxisValues[0] = x;
			mAxisValues[1] = y;
			mAxisOldValues[leftX] = x;
			mAxisOldValues[leftY] = y;
			return mAxisValues;
		}
		return null;
	}

	public int[] getRightAxisValues(MotionEvent event){
		if(rightX < 0 || rightY < 0)
			return null;

		int lastX = mAxisOldValues[rightX];
		int lastY = mAxisOldValues[rightY];

		int x = (int) (event.getAxisValue(rightX) * 16384 + 0.499f);
		int y = (int) (event.getAxisValue(rightY) * 16384 + 0.499f);

		if(x != lastX || y != lastY){
			mAxisValues[0] = x;
			mAxisValues[1] = y;
			mAxisOldValues[rightX] = x;
			mAxisOldValues[rightY] = y;
			return mAxisValues;
		}

		return null;
	}

	/**
	 * 
	 * @param event
	 * @return 第0位为变化的轴个数,其后依次为轴和值
	 */
	public int[] getAxisOtherValues(MotionEvent event){
		// Always returns the shared buffer. result[0] is the number of changed axes, and
		// axis/value pairs follow from index 1; for example, two changes give [2, a1, v1, a2, v2,
		// ...]. Slots past the last pair keep stale data.
		int[] result = mAxisValues;
		int count = 0;

		for (int i = 0;  i < mAxisOther.length; i++) {
			int axis = mAxisOther[i];

			int lastValue = mAxisOldValues[axis];
			int value = (int) (event.getAxisValue(axis) * 16384 + 0.499f);
			
			if(value != lastValue){
				int pos = count * 2 + 2 - 1;
				result[pos++] = axis;
				result[pos++] = value;
				
				mAxisOldValues[axis] = value;
				++count;
			}
		}

		mAxisValues[0] = count;

		return result;
	}
    
    /**
     * Returns true when the hat is absent or unchanged, otherwise the handler's result. A hat at
     * -1.0 or 1.0 scales to -16383 or 16384, both outside the handler's 4096 dead zone.
     */
    public boolean dispatchGamePad(MotionEvent motion){
    	if(padX < 0 || padY < 0)
    		return true;
    	
    	int x = (int) (motion.getAxisValue(padX)*16384 + 0.499f);
    	int y = (int) (motion.getAxisValue(padY)*16384 + 0.499f);
    	
    	if(x != mAxisOldValues[padX] || y != mAxisOldValues[padY]){
    		mAxisOldValues[padX] = x;
    		mAxisOldValues[padY] = y;
    		
    		return dispatchJoyStickMovement(100, x, y, motion.getEventTime());
    	}
    	
    	return true;
    }

    public boolean dispatchJoyStickMovement(int id, int x, int y, long eventTime) {
        return mJoystickToGamepad.get(id).dispatchJoyStickMovement(x, y, eventTime);
    }

    public SparseArray<JoystickToGamepad>  mJoystickToGamepad = new SparseArray<JoystickToGamepad>();
    
    public InputDeviceState(InputDevice device) {
        mDevice = device;

        int axisCount = 0;

        // count joystick axes
        for (InputDevice.MotionRange range: device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            	++axisCount;
            }
        }
        
        mAxis = new int[axisCount];
        int idx = 0;
        int max = 0;

        // The second pass fills the array in motion-range order and tracks the largest axis id,
        // which sizes mAxisOldValues.
        for (InputDevice.MotionRange range: device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            	mAxis[idx++] = range.getAxis();
            	if(mAxis[idx-1] > max){
            		max = mAxis[idx-1];
            	}
            }
        }

        // 多留两位,用于保存个数或x和y的值
        mAxisValues = new int[axisCount * 2 + 1 + 1];
        mAxisOldValues = new int[max + 1 + 1];

        // 处理方向键和左右摇杆
        for (int i = 0; i < axisCount; ++i){
        	int axis = getAxis(i);
        	if(axis == MotionEvent.AXIS_HAT_X){
        		this.padX = axis;
        	}
        	if(axis == MotionEvent.AXIS_HAT_Y){
        		this.padY = axis;
        	}
        	if(axis == MotionEvent.AXIS_X){
        		this.leftX = axis;
        	}
        	if(axis == MotionEvent.AXIS_Y){
        		this.leftY = axis;
        	}
        	if(axis == MotionEvent.AXIS_Z){
        		this.rightX = axis;
        	}
        	if(axis == MotionEvent.AXIS_RZ){
        		this.rightY = axis;
        	}
        }
        
        // Counts the pad slots found so mAxisOther can hold the rest; the loop below copies, in
        // order, each axis that equals no pad id.
        int[] pads = new int[]{padX, padY, leftX, leftY, rightX, rightY};
        int pos = 0;
        for (int i = 0; i < pads.length; i++) {
			if(pads[i] != -1)
				++pos;
		}
        mAxisOther = new int[axisCount - pos];
        pos = 0;
        for (int i = 0; i < axisCount; ++i) {
        	int j = 0;
        	for(;j < pads.length; ++j){
        		if(pads[j] == mAxis[i]){
        			break;
        		}
        	}
        	if(j >= pads.length){
        		mAxisOther[pos++] = mAxis[i];
        	}
		}
        
        String name = device.getName();
        
        // Each handler is named "<device name>/<id>"; this class itself only drives 100.
        mJoystickToGamepad.put(100, new JoystickToGamepad(name, 100));
        mJoystickToGamepad.put(101, new JoystickToGamepad(name, 101));
        mJoystickToGamepad.put(102, new JoystickToGamepad(name, 102));
        
        mKeys = new SparseIntArray();
    }

	public InputDevice getDevice() {
        return mDevice;
    }

	public int getAxisCount() {
        return mAxis.length;
    }

	public int getAxis(int index) {
        return mAxis[index];
    }
}
