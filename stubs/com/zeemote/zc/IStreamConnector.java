// Stand-in for the Zeemote joystick SDK's IStreamConnector: the link to one controller found by a search.
package com.zeemote.zc;

import java.io.IOException;

public interface IStreamConnector {

	boolean isConnected();

	/** "btspp://" followed by the 12 hex digits of the Bluetooth address. */
	String getUri() throws IOException;
}
