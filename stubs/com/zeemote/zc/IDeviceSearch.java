// Stand-in for the Zeemote joystick SDK's IDeviceSearch.
package com.zeemote.zc;

import java.io.IOException;
import java.util.Vector;

public interface IDeviceSearch {

	void findDevices(Object listener) throws IOException;

	Vector<IStreamConnector> getStreamConnectorList();
}
