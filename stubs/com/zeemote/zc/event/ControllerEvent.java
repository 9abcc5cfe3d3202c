// Stand-in for the Zeemote joystick SDK's ControllerEvent: an event from one controller.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ControllerEvent {

	private final Controller controller;

	public ControllerEvent(Controller controller) {
		this.controller = controller;
	}

	public Controller getController() {
		return controller;
	}
}
