/*
 * Drives one controller through the Zeemote library and reports its input to
 * MojingJoyStickManager. Connect searches the library's stream connectors, matches each formatted
 * address against the Bluetooth device address and connects that index. On first use it creates a
 * Controller with this object as its joystick, button and status listener. The library then calls
 * connected, which builds the four key states and the stick-to-key converter that the button and
 * joystick callbacks use, so those callbacks rely on connected having run. Joystick moves are
 * either forwarded raw or turned into D-pad keys, depending on the manager's usage.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;

import com.cyveto.mojing.MojingSDK;
import com.zeemote.zc.Controller;
import com.zeemote.zc.DeviceFactory;
import com.zeemote.zc.IDeviceSearch;
import com.zeemote.zc.IStreamConnector;
import com.zeemote.zc.event.BatteryEvent;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;
import com.zeemote.zc.hid.android.IHidEventAdapter;

import java.io.IOException;
import java.util.Vector;

/**
 *		mKeyStatus[0] == input keycode "KEYCODE_MENU"
 *		mKeyStatus[1] == input keycode "KEYCODE_ENTER"
 *		mKeyStatus[2] == input keycode "KEYCODE_BACK"
 *		mKeyStatus[3] == input keycode "KEYCODE_HOME"
 */
public class Mojing1Worker implements IButtonListener, IJoystickListener, IStatusListener {
	private Vector<IStreamConnector> _streamConnectorList;
	/**
	 * Shared by all workers; it guards controller creation, the static controllerNext id counter
	 * and disconnect.
	 */
	private static Object _controllersMonitors = new Object();
	static int controllerNext = 1;
	/**
	 * Last failure: 0 none, 1 IOException on connect, 2 IOException on disconnect, 3
	 * IllegalStateException, 4 SecurityException.
	 */
	private int error;
	public boolean isConnected = false;
	private String name = null;
	private String address  = null;
	private Object _streamConnectorListMonitor = new Object();
	private Controller _controller = null;
	int controller = 1;
	int deviceIndex = -1;
	private int[] batteryStatus = new int[4];
	MojingKeyStatus[] mKeyStatus = new MojingKeyStatus[4];

	MojingJoyStickManager mManager;
	JoystickToGamepad mJ2G = null;
	
	public Mojing1Worker() {
		mManager = MojingJoyStickManager.getMojingJoyStickManager();
	}
	
	/**
	 * Stops at the first matching connector that connects. Returns false when no connector matches
	 * or every matching one fails.
	 */
	public boolean Connect(MojingJoyStickManager manager, BluetoothDevice device) {
		this.address = device.getAddress();
		name = device.getName() + "." + this.address;
		int deviceCount = findAvailableControllers();
		for (int i = 0; i < deviceCount; i++) {
			String uri = getControllerAddr(i);
			if (address.equalsIgnoreCase(uri)) {
				if (connect(i))
				{
					this.isConnected = true;
					deviceIndex = i;
					MojingSDK.LogTrace("Connect " + name + " successfully");
					break;
				}
				else
				{
					this.isConnected = false;
					MojingSDK.LogTrace("Connect " + name + " failed");
				}
			}
		}
		return this.isConnected;
	}

	public void DisConnect() {
		if (deviceIndex != -1) {
			synchronized (_controllersMonitors) {
				if (_controller != null) {
					error = 0;
					try {
						_controller.disconnect();
					} catch (IOException e) {
						error = 2;
					}
				}
				// Dropping the controller makes the next connect build a new one with a fresh id;
				// deviceIndex is left unchanged.
				_controller = null;
			}
		}
		this.isConnected = false;
		mJ2G = null;
	}

	@Override
	public void batteryUpdate(BatteryEvent event) {
		batteryStatus[0] = event.getCurrentLevel();
		batteryStatus[1] = event.getMaximumLevel();
		batteryStatus[2] = event.getMinimumLevel();
		batteryStatus[3] = event.getWarningLevel();
	}

	@Override
	public void buttonPressed(ButtonEvent event) {
		int keyCode = event.getButtonGameAction();
		// Game actions 5 to 8 map to slots 0 to 3, which are MENU, ENTER, BACK and HOME.
		int index = keyCode - 5;
		MojingSDK.LogTrace("Button " + keyCode + " down");
		mKeyStatus[index].SetKeyStatus(MojingKeyStatus.KEY_DOWN);
	}

	@Override
	public void buttonReleased(ButtonEvent event) {
		int keyCode = event.getButtonGameAction();
		int index = keyCode - 5;
		MojingSDK.LogTrace("Button " + keyCode + " up");
		mKeyStatus[index].SetKeyStatus(MojingKeyStatus.KEY_UP);
	}

	public boolean connect(int deviceIndex) {
		IStreamConnector streamConnector;
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null || deviceIndex < 0
					|| deviceIndex >= _streamConnectorList.size())
				return false;

			streamConnector = _streamConnectorList
					.get(deviceIndex);
		}

		synchronized (_controllersMonitors) {
			// Each worker creates its controller once and takes the next id from the shared
			// counter.
			if (this._controller == null) {
				this._controller = new Controller(controllerNext, 1);
				this._controller.addJoystickListener(this);
				this._controller.addButtonListener(this);
				this._controller.addStatusListener(this);

				controller = controllerNext;
				controllerNext++;
			}

			// A stream that is already open counts as success without reconnecting.
			if (streamConnector.isConnected())
				return true;

			return connect(streamConnector);
		}
	}

	public synchronized boolean connect(IStreamConnector streamConnector) {
		error = 0;

		try {
			this._controller.connect(streamConnector);
		} catch (SecurityException e) {
			error = 4;
			return false;
		} catch (IllegalStateException e) {
			error = 3;
			return false;
		} catch (IOException e) {
			error = 1;
			return false;
		}
		return true;
	}

	@Override
	public void connected(ControllerEvent event) {
		// Runs on each connection and replaces the earlier key states and converter.
		this.isConnected = true;
		mKeyStatus[0] = new MojingKeyStatus(mManager, KeyEvent.KEYCODE_MENU, name);
		mKeyStatus[1] = new MojingKeyStatus(mManager, KeyEvent.KEYCODE_ENTER, name);
		mKeyStatus[2] = new MojingKeyStatus(mManager, KeyEvent.KEYCODE_BACK, name);
		mKeyStatus[3] = new MojingKeyStatus(mManager, KeyEvent.KEYCODE_HOME, name);

		mJ2G = new JoystickToGamepad(name, 100);
		mManager.onConnected(name);
	}

	@Override
	public void disconnected(DisconnectEvent event) {
		this.isConnected = false;
		mManager.onDisConnected(name);
	}

	public int findAvailableControllers() {
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		try {
			search.findDevices(null);
		} catch (IOException ioe) {
			MojingSDK.LogError(ioe.toString());
		}

		// A search IOException is only logged; the count still comes from whatever list the search
		// holds.
		synchronized (_streamConnectorListMonitor) {
			_streamConnectorList = search.getStreamConnectorList();
			return _streamConnectorList.size();
		}
	}

	public String getControllerAddr(int deviceindex) {
		synchronized (_streamConnectorListMonitor) {
			if (_streamConnectorList == null || deviceindex < 0
					|| deviceindex >= _streamConnectorList.size())
				return null;

			if (_streamConnectorList.get(deviceindex) instanceof IHidEventAdapter)
				return "00:00:00:00:00:00";

			try {
				String uri = _streamConnectorList
						.get(deviceindex).getUri();

				if (uri != null) {
					String address = uri.substring("btspp:".length() + 2,
							"btspp:".length() + 2 + 12);

					StringBuffer readableAddress = new StringBuffer();
					
					for (int i = 0; i < 6; ++i) 
					{
						readableAddress.append(address.substring(i * 2, i * 2 + 2));
						
						if (i < 5)
							readableAddress.append(":");
					}
					
					return readableAddress.toString().toUpperCase();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public int getError() {
		return this.error;
	}

	@Override
	public void joystickMoved(JoystickEvent event) {
		// Scaling by 128 puts a library value of 128 at 16384, the full scale JoystickToGamepad
		// expects. Its 4096 dead zone therefore corresponds to 32 in library units.
		int x = event.getX()*128;
		int y = event.getY()*128;

		// Raw forwarding uses the fixed name "mojing1" and id 100. The key path passes
		// System.currentTimeMillis() as the event time.
		if(mManager.mUsage == MojingJoyStickManager.USAGE_JOYSTICK){
			// 直接转发
			mManager.onMove("mojing1", 100, x, y, 0);
		}else{
			// 转化为按键事件
			mJ2G.dispatchJoyStickMovement(x, y, System.currentTimeMillis());
		}
	}
}
