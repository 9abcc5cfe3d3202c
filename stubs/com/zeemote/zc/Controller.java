// Stand-in for the Zeemote joystick SDK's Controller: reports connect and disconnect to its status
// listeners, and the button and stick events a run or test feeds a connected controller.
package com.zeemote.zc;

import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Controller {

	/** The controllers now connected, in the order they connected. */
	public static final List<Controller> connected = new ArrayList<Controller>();

	private final List<IJoystickListener> joystickListeners = new ArrayList<IJoystickListener>();
	private final List<IButtonListener> buttonListeners = new ArrayList<IButtonListener>();
	private final List<IStatusListener> statusListeners = new ArrayList<IStatusListener>();
	private IStreamConnector connector;

	public Controller(int number, int type) {
	}

	public void addJoystickListener(IJoystickListener listener) {
		joystickListeners.add(listener);
	}

	public void addButtonListener(IButtonListener listener) {
		buttonListeners.add(listener);
	}

	public void addStatusListener(IStatusListener listener) {
		statusListeners.add(listener);
	}

	public void connect(IStreamConnector connector) throws IOException {
		if (this.connector != null) {
			throw new IllegalStateException("already connected");
		}
		if (!DeviceFactory.devices.contains(connector)) {
			throw new IOException("controller out of reach");
		}
		this.connector = connector;
		connected.add(this);
		for (IStatusListener l : statusListeners) {
			l.connected(new ControllerEvent(this));
		}
	}

	public void disconnect() throws IOException {
		if (connector == null) {
			return;
		}
		connector = null;
		connected.remove(this);
		for (IStatusListener l : statusListeners) {
			l.disconnected(new DisconnectEvent(this));
		}
	}

	/** Feeds a button press (game action 5..8) or release. */
	public void feedButton(int gameAction, boolean pressed) {
		ButtonEvent event = new ButtonEvent(this, gameAction);
		for (IButtonListener l : buttonListeners) {
			if (pressed) {
				l.buttonPressed(event);
			} else {
				l.buttonReleased(event);
			}
		}
	}

	/** Feeds a stick position, each axis in -127..127. */
	public void feedJoystick(int x, int y) {
		JoystickEvent event = new JoystickEvent(this, x, y);
		for (IJoystickListener l : joystickListeners) {
			l.joystickMoved(event);
		}
	}
}
