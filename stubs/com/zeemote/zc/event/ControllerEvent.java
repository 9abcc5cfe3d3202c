// Stand-in for the Zeemote joystick SDK's ControllerEvent: an event from one controller.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ControllerEvent {

	public ControllerEvent(Controller controller) {
	}
}
