// Stand-in for the Zeemote joystick SDK's IButtonListener.
package com.zeemote.zc.event;

public interface IButtonListener {

	void buttonPressed(ButtonEvent event);

	void buttonReleased(ButtonEvent event);
}
