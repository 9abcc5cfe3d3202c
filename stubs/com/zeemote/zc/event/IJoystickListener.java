// Stand-in for the Zeemote joystick SDK's IJoystickListener.
package com.zeemote.zc.event;

public interface IJoystickListener {

	void joystickMoved(JoystickEvent event);
}
