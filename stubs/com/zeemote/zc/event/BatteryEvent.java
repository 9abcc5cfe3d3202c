// Stand-in for the Zeemote joystick SDK's BatteryEvent.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class BatteryEvent extends ControllerEvent {

	private final int current, maximum, minimum, warning;

	public BatteryEvent(Controller controller, int current, int maximum, int minimum, int warning) {
		super(controller);
		this.current = current;
		this.maximum = maximum;
		this.minimum = minimum;
		this.warning = warning;
	}

	public int getCurrentLevel() {
		return current;
	}

	public int getMaximumLevel() {
		return maximum;
	}

	public int getMinimumLevel() {
		return minimum;
	}

	public int getWarningLevel() {
		return warning;
	}
}
