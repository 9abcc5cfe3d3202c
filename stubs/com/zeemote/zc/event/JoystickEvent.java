// Stand-in for the Zeemote joystick SDK's JoystickEvent.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class JoystickEvent extends ControllerEvent {

	private final int x, y;

	public JoystickEvent(Controller controller, int x, int y) {
		super(controller);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
