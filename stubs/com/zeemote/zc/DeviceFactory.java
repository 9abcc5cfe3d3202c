// Stand-in for the Zeemote joystick SDK's DeviceFactory: a search finds no controller until a run or
// test adds one to DeviceFactory.devices.
package com.zeemote.zc;

import java.util.Vector;

public class DeviceFactory {

	/** The controllers in reach. */
	public static final Vector<IStreamConnector> devices = new Vector<IStreamConnector>();

	public static IDeviceSearch getDeviceSearch() {
		return new IDeviceSearch() {
			private Vector<IStreamConnector> found = new Vector<IStreamConnector>();

			@Override
			public void findDevices(Object listener) {
				found = new Vector<IStreamConnector>(devices);
			}

			@Override
			public Vector<IStreamConnector> getStreamConnectorList() {
				return found;
			}
		};
	}
}
