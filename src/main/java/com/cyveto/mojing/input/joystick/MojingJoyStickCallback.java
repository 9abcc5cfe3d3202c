/*
 * Callbacks an app implements to receive device attach and detach, adapter state changes, key
 * presses and stick moves, each tagged with the joystick name.
 */
package com.cyveto.mojing.input.joystick;

public interface MojingJoyStickCallback {
	void onMojingDeviceAttached(String joyStickName);
	void onMojingDeviceDetached(String joyStickName);
	void onBluetoothAdapterStateChanged(int state);
	
	boolean onMojingKeyDown(String joyStickName, int keyCode);
	boolean onMojingKeyUp(String joyStickName, int keyCode);
	boolean onMojingKeyLongPress(String joyStickName, int keyCode);
	boolean onMojingMove(String joyStickName, int codeType, int horizontal, int vertical, int triggle);
}
