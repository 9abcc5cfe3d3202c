/*
 * Connects to one Bluetooth pad over an RFCOMM socket on a background thread and turns its 16-byte
 * reports into menu, back and enter key states plus left-stick movement. Connect builds the key
 * trackers and the JoystickToGamepad converter, then starts readThread, which opens the socket,
 * tells the callback through OnDelayConnected and loops reading reports. A timer on that thread
 * watches the time of the last full report and, after more than 5 seconds of silence, calls
 * DisConnect and then ReConnect. DisConnect is shared by the read thread, the timer and outside
 * callers, so it is synchronized and uses isConnected to report OnDisConnected once per
 * connection.
 */
package com.cyveto.mojing.input.joystick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;

import com.cyveto.mojing.MojingSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Mojing3Worker {
	private BluetoothSocket btSocket		= null;
	private readThread rThread;
	/**
	 * Set by readThread.connect once the socket connects and cleared by DisConnect; writeData
	 * refuses to write while it is false.
	 */
	public boolean isConnected				= false;
	private static final UUID MY_UUID		= UUID.fromString("");
	
	private String name 					= null;
	private String address					= null;
	/**
	 * Index 0 is menu, 1 is back and 2 is enter, matching bits 0, 1 and 2 of byte 8 of a decoded
	 * report.
	 */
	private MojingKeyStatus[] mKeyStatus  	= new MojingKeyStatus[3]; 
	private JoystickToGamepad mJ2G			= null;
		
	/**
	 * Reuses the mDevice stored by Connect, so Connect must run first; the watchdog timer calls
	 * this right after DisConnect has cleared rThread.
	 */
	private void ReConnect(){
		rThread = new readThread(this, mDevice);
		rThread.setPriority(Thread.MAX_PRIORITY);
		rThread.start();
	}
	
	/**
	 * Returns true whenever the socket is connected and no exception is thrown, even if data or
	 * the stream is null; returns false when not connected or when the write throws, which is
	 * logged.
	 */
	private boolean writeData(byte[] data){
		if (btSocket!=null && isConnected) {
			try {
				OutputStream os = btSocket.getOutputStream();
				if (null!=os&&null!=data)
					os.write(data);
				return true;
			} catch (Exception e) {
				MojingSDK.LogError("Send data to Mojing3 failed: "+e.toString());
			}		
		}
		return false;
	}
	private void writeEnd(){
		writeData(new byte[]{});
	}
		
	BluetoothDevice  mDevice = null;
	MojingJoyStickMojing3 mMojing3 = null;
	/**
	 * Connect returns at once; the socket is opened on the started thread, and the caller learns
	 * of success only through OnDelayConnected. The joystick name is the device name, a dot, then
	 * the address, and the converter gets the same code 100 that handleData passes to onMove.
	 */
	public void Connect(MojingJoyStickManager manager, MojingJoyStickMojing3 callback, BluetoothDevice device){
		mMojing3 = callback;
		mDevice = device;
		
		address = device.getAddress();
		name = device.getName()+'.'+address;
		mKeyStatus[0] = new MojingKeyStatus(manager,KeyEvent.KEYCODE_MENU, name);
		mKeyStatus[1] = new MojingKeyStatus(manager,KeyEvent.KEYCODE_BACK, name);
		mKeyStatus[2] = new MojingKeyStatus(manager,KeyEvent.KEYCODE_ENTER, name);

		mJ2G = new JoystickToGamepad(name, 100);

		rThread = new readThread(this, device);
		rThread.setPriority(Thread.MAX_PRIORITY);
		rThread.start();
	}

	/**
	 * Inside this class mMojing3 is the owning Mojing3Worker, so mMojing3.mMojing3 is the worker's
	 * callback object.
	 */
	private class readThread extends Thread {
		MojingJoyStickManager mManager = null;
		BluetoothDevice mDevice = null;
		private Mojing3Worker mMojing3 = null;

	    public readThread(Mojing3Worker handler, BluetoothDevice device){
	    	mManager = MojingJoyStickManager.getMojingJoyStickManager();
	    	mDevice = device;
	    	mMojing3 = handler;
	    }

		/**
		 * Tries a service-record socket first and, on IOException, falls back to a reflected
		 * createRfcommSocket on channel 1. It then sets isConnected, sends a zero-length write to
		 * test the output stream and opens the input stream. Any failure returns false, and
		 * failures after the socket connects also call DisConnect.
		 */
		private boolean connect(){
			MojingSDK.LogTrace("Enter Mojing3Worker::connect thread.");
			
			try {
				mMojing3.btSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				MojingSDK.LogTrace("createRfcommSocketToServiceRecord failed: "+e.toString());

				try {  
					mMojing3.btSocket = (BluetoothSocket)mDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(mDevice, Integer.valueOf(1));  
				} catch (Exception ex) {
					MojingSDK.LogTrace("createRfcommSocket failed: "+ex.toString());
					MojingSDK.LogTrace("Leave Mojing3Worker::connect thread.");
					return false;
				}
			}						
			
			try {
				// Discovery is cancelled first because a running scan slows down a Bluetooth
				// socket connect.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mMojing3.btSocket.connect();
			} catch (Exception e) {
				MojingSDK.LogTrace("Socket connect failed: "+e.toString());
				MojingSDK.LogTrace("Leave Mojing3Worker::connect thread.");
				return false;
			}
			
			MojingSDK.LogTrace("Socket connect with Mojing3 successfully");
			// Must come before writeData, which returns false while isConnected is false.
			mMojing3.isConnected = true;
			
			if (!writeData(new byte[]{})){
				DisConnect();
				MojingSDK.LogTrace("Leave Mojing3Worker::connect thread.");
				return false;
			}	
				try {
					mInStream = mMojing3.btSocket.getInputStream();
				} catch (Exception e) {
					MojingSDK.LogTrace("Socket communicate with Mojing3 failed: "+e.toString());
					DisConnect();
					MojingSDK.LogTrace("Leave Mojing3Worker::connect thread.");
					return false;
				}		
	
			MojingSDK.LogTrace("Leave Mojing3Worker::connect thread.");
			
			return true;
		}

	    /**
	     * Takes the decoded 16-value report. Stick bytes 2 and 3 are centred on 0x80 and scaled by
	     * 128: 0xFF gives (255-128)*128 = 16256, 0x80 gives 0 and 0x00 gives -16384. With manager
	     * usage 0 the raw values go to onMove with code 100; otherwise JoystickToGamepad converts
	     * them.
	     */
	    private void handleData(int[] data){
			int buttonStatus = data[8];
			mMojing3.mKeyStatus[0].SetKeyStatus((buttonStatus & 0x01));
			mMojing3.mKeyStatus[1].SetKeyStatus(((buttonStatus & 0x02)>>1));
			mMojing3.mKeyStatus[2].SetKeyStatus(((buttonStatus & 0x04)>> 2));
			
			int leftH = (data[2]-0x80)*128;
			int leftV = (data[3]-0x80)*128;
			
			if (mManager.mUsage==0){
				mManager.onMove(mMojing3.name, 100, leftH, leftV, 0);
			} else {
				mMojing3.mJ2G.dispatchJoyStickMovement(leftH, leftV, System.currentTimeMillis());
			}
		}
		
		/**
		 * If connect fails the thread simply ends, and neither the callback nor the timer is
		 * started.
		 */
		public void run(){
			if (!connect())
				return;
			
			final Timer timer = new Timer();
	        mMojing3.mMojing3.OnDelayConnected(mMojing3,  mDevice);
	        
	        // Starting the clock here gives the watchdog a reference point before the first report
	        // arrives.
	        mTime = System.currentTimeMillis();
	          
			// First check after 5 s, then every 1 s. If the gap exceeds 5000 ms, the timer cancels
			// itself, tears down the connection and starts a fresh readThread.
			timer.schedule(new TimerTask() {
	                @Override  
	                public void run() {
	                    try {
	                    	MojingSDK.LogTrace("Time gap is: " + (System.currentTimeMillis() - mTime));
	                        if (System.currentTimeMillis() - mTime > 5L * 1000L) {
	                            timer.cancel();
	                            mMojing3.DisConnect();
	                            mMojing3.ReConnect();
	                        }  
	                    } catch (Exception e) {
	                  	  MojingSDK.LogTrace("Mojing3 monitor timer error: "+e.toString());
	                    }  
	                }  
	            }, 5*1000, 1000);

			
			// Runs until DisConnect nulls btSocket. Only reads of exactly 16 bytes are decoded and
			// refresh mTime, so shorter reads are dropped and count as silence for the watchdog.
			while(mMojing3.btSocket!=null){
	        	try{
	        		int len = mInStream.read(arrayOfByte);	
	        		
	        		if (len == 16){
	        			int[] data = new int[len];	        			
	        			for (int i=0; i < len; i++){
	        				// Masks to unsigned, so byte -1 becomes 255.
	        				data[i] = ((int)arrayOfByte[i] & 0xff);
	        			}
	        			mTime = System.currentTimeMillis();
	        			MojingSDK.LogTrace("Update time: "+mTime);
	        			handleData(check_sum(data));
	        			MojingSDK.LogTrace("Finish handleData");
	        		}
	        		
				}catch(Exception e){
					if (e.toString().contains("java.io.IOException")){
						try {
							mInStream.close();
						} catch (Exception ex) {
						}
					} 
					// Only the current, still-connected thread disconnects, so a stale thread
					// replaced by ReConnect cannot tear down the new connection.
					if (mMojing3.isConnected && mMojing3.rThread == this)
						mMojing3.DisConnect();		            
		            break;
				}					
			} 	
			timer.cancel();
		}
		
		final int len	= 16;
	    /**
	     * Read buffer reused across reads; mTime is written here and read by the timer thread.
	     */
	    byte[] arrayOfByte= new byte[16];
	    private InputStream mInStream;
	    
	    long mTime		= 0;
	}
	
	final int L01		= 1;
    final int L02		= 2;
    final int L03		= 3;
    final int L04		= 4;
    final int L05		= 5;
    final int L06		= 6;
    final int L07		= 7;
    final int L08		= 8;
    final int L09		= 9;
    final int L10		= 10;
    final int L11		= 11;
    final int L12		= 12;
    final int L13		= 13;
    final int L14		= 14;
    final int L15		= 15;
    final int B0		= 0;
    final int B1		= 1;
    final int B2		= 2;
    final int B3		= 3;
    final int B4		= 4;
    final int B5		= 5;
    final int B6		= 6;
    final int B7		= 7;
	
	final int jiami_data_tab[][] = {};  			
	
	/**
	 * For each input byte data[2..13] (m) and each bit from the most significant down (n), table
	 * row 8*m+n gives a target byte index [0] and bit position [1], and set bits are OR-ed there.
	 * For example, bit 7 of data[2] uses row 0. Bytes 0, 14 and 15 are copied unchanged.
	 */
	public int[] check_sum(int data[]) {
		int ckeck_data[] = new int[16];
		
		for (int m = 0; m < 12; m++)    
		{    
		 	for (int n = 0; n < 8; n++)    
		 	{    
		      	int index =  jiami_data_tab[8*m+n][1];
		      	if ((data[m+2] & (1<<(7-n))) != 0){
		      		int i0 = (int) jiami_data_tab[8*m+n][0]; 
		      		int temp1 = (1<<index);
		      		ckeck_data[i0] = ckeck_data[i0] | temp1;
		      	}
		 	}    
		}    
		
		ckeck_data[0] = data[0];    
		ckeck_data[0] = data[0];    
		ckeck_data[14] = data[14];    
		ckeck_data[15] = data[15];  
		
		return ckeck_data;
	}
	
	/**
	 * True from thread start, including while the socket is still connecting, until run returns.
	 */
	public boolean isListening(){
		return rThread != null && rThread.isAlive();	
	}
	
	/**
	 * When connected, it clears the flag, sends the empty write, closes the socket and notifies
	 * the callback. It then always waits up to 3 s for rThread and clears it. A second call, with
	 * rThread already null, throws inside the try and is ignored.
	 */
	public synchronized void DisConnect(){
		
		if (isConnected){
			isConnected = false;
			
			if (btSocket != null){
				try {
					writeEnd();
					btSocket.close();
				} catch (Exception e) {
					MojingSDK.LogTrace("Disconnected with Mojing3 failed: "+e.toString());
				}
	
				btSocket = null;
			}

			mMojing3.OnDisConnected(mDevice);		
		}

		try {
			rThread.join(3000);
		} catch (Exception e) {
		}	
		rThread = null;
	}	
}
