// Stand-in for the Zeemote joystick SDK's ButtonEvent.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ButtonEvent extends ControllerEvent {

	private final int gameAction;

	public ButtonEvent(Controller controller, int gameAction) {
		super(controller);
		this.gameAction = gameAction;
	}

	public int getButtonGameAction() {
		return gameAction;
	}
}
