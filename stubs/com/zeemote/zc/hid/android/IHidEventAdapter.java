// Stand-in for the Zeemote joystick SDK's IHidEventAdapter: a connector for a controller seen as an HID device.
package com.zeemote.zc.hid.android;

import com.zeemote.zc.IStreamConnector;

public interface IHidEventAdapter extends IStreamConnector {
}
