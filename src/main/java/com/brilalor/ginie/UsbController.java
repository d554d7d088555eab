/*
 * Finds an attached USB device that matches the given vendor/product ID list, obtains permission
 * for it, and runs one worker thread that talks to it over bulk endpoints. Construction calls
 * enumerate. If permission is already held, the worker starts at once; otherwise a receiver is
 * registered, permission is requested, and a granted broadcast starts the worker. The worker
 * sleeps on sSendLock until send stores a command byte in mData and notifies. Command 0x01 writes
 * one request, 0x03 keeps reading image chunks while mData stays 0x03, and 0x02 averages five
 * samples; results reach the parent activity through mHandlerUsb1 and mHandlerUsb2. stop wakes and
 * joins the worker, then resets the state so a new worker can start.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbController {
	public static final String TAG = "USBController";

	/**
	 * The same action string is used for the PendingIntent and the receiver's filter, so the
	 * permission result is delivered to mPermissionReceiver.
	 */
	protected static final String ACTION_USB_PERMISSION = "ch.serverbox.android.USB";

	private final UsbManager mUsbManager;
	private final Context mApplicationContext;

	private final IUsbConnectionHandler mConnectionHandler;
	BaseActivity mActivity;

	public static final int BUFFER_CNT = 10;
	/**
	 * Ten chunks of 15360 bytes, so one image read takes at most 153600 bytes.
	 */
	public static final int BUFFER_SIZE = 15360;

	public byte[] mRecvBuffer;
	public byte[][] mRecvImgBuffer = new byte[BUFFER_CNT][BUFFER_SIZE];
	/**
	 * mTotal holds the bytes received in the current image read; mCnt counts image reads across
	 * the controller's life and is reported as arg2.
	 */
	int mTotal = 0;
	int mCnt = 0;

	public List<DeviceID> devices;
	private UsbRunnable mLoop;
	private Thread mUsbThread;

	/**
	 * Monitor used only for the wait/notify handshake between send or stop and the worker; it is
	 * static, so all instances share it.
	 */
	private static final Object[] sSendLock = new Object[] {};

	/**
	 * Volatile so the worker's inner loops see stop's write without holding the lock.
	 */
	private volatile boolean mStop = false;
	/**
	 * Current command byte: written by send on the caller's thread and cleared by the worker,
	 * outside the lock.
	 */
	private byte mData = 0x00;
	public byte[] mImageData = null;

	public UsbController(Activity parentActivity, IUsbConnectionHandler connectionHandler, List<DeviceID> dId) {
		mActivity = (BaseActivity) parentActivity;
		mApplicationContext = parentActivity.getApplicationContext();
		mConnectionHandler = connectionHandler;
		mUsbManager = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
		devices = dId;

		init();
	}

	private void init() {
		// enumerate looks for connected USB devices and requests permission:
		// this triggers callbacks to BroadcastReceiver, which then starts the
		// usb thread
		enumerate(new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				UsbManager usbman = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(mApplicationContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
				// The receiver is registered before requestPermission so the result broadcast
				// cannot arrive before anyone listens for it.
				mApplicationContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
				usbman.requestPermission(d, pi);
			}
		});
	}

	public void stop() {
		// The flag is set before the notify so the woken worker sees it; join then blocks the
		// caller until the worker has released the device.
		mStop = true;
		synchronized (sSendLock) {
			sSendLock.notify();
		}
		try {
			if (mUsbThread != null) {
				mUsbThread.join();
			}
		} catch (InterruptedException e) {
			logError(e);
		}

		mStop = false;
		mLoop = null;
		mUsbThread = null;
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when permission was already held or the receiver already removed itself;
		// that case is ignored.
		try {
			mApplicationContext.unregisterReceiver(mPermissionReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {
		@Override
		public void onPermissionDenied(UsbDevice d) {
			log("Permission denied on " + d.getDeviceId());
		}
	});

	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener) {
			this.mPermissionListener = permissionListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver removes itself on the first broadcast, so each permission request is
			// answered once.
			mApplicationContext.unregisterReceiver(this);
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					mPermissionListener.onPermissionDenied((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
				} else {
					log("Permission granted");
					UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (dev != null) {
						// Each matching ID calls startHandler; a second match reaches the
						// already-running branch instead of starting a second thread.
						for (DeviceID dId : devices) {
							if (dev.getVendorId() == dId.VID && dev.getProductId() == dId.PID)
							{
								startHandler(dev);
							}
						}
					} else {
						logError("device not present!");
					}
				}
			}
		}
	};

	private void startHandler(UsbDevice d) {
		// mLoop is non-null from the first start until stop clears it, so at most one worker runs
		// per controller.
		if (mLoop != null) {
			// already running
			mConnectionHandler.onErrorLooperRunningAlready();
		} else {
			mLoop = new UsbRunnable(d);
			mUsbThread = new Thread(mLoop);
			mUsbThread.setPriority(Thread.MAX_PRIORITY);
			mUsbThread.start();
		}
	}

	public void send(byte data) {
		// mData is assigned before the notify so the worker reads the new command once it wakes.
		// During 0x03 streaming, any other byte ends that loop at its next check.
		mData = data;
		synchronized (sSendLock) {
			sSendLock.notify();
		}
	}

	private class UsbRunnable implements Runnable {
		private final UsbDevice mDevice;

		UsbRunnable(UsbDevice dev) {
			mDevice = dev;
		}

		@Override
		public void run() {
			UsbDeviceConnection conn = mUsbManager.openDevice(mDevice);
			// The last interface is used, and claimInterface(..., true) forces the kernel driver
			// off it.
			UsbInterface usbInf = mDevice.getInterface(mDevice.getInterfaceCount() - 1);

			if (conn.claimInterface(usbInf, true)) {
				UsbEndpoint epIN = null;
				UsbEndpoint epOUT = null;

				UsbInterface usbIf = mDevice.getInterface(mDevice.getInterfaceCount() - 1);
				// Each bulk IN endpoint becomes epIN and each other bulk endpoint epOUT; if there
				// are several, the last of each kind wins.
				for (int i = 0; i < usbIf.getEndpointCount(); i++)
					if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
							epIN = usbIf.getEndpoint(i);
						else
							epOUT = usbIf.getEndpoint(i);

				// Each pass waits for a wake-up, checks for stop, and then acts on mData; a byte
				// that matches no branch just leads back to the wait.
				while (true) {

					synchronized (sSendLock) {
						try {
							// A stop() that came before this wait is not waited out.
							if (!mStop) sSendLock.wait();
						} catch (InterruptedException e) {
							if (mStop) {
								mData = 0x00;
								conn.close();
								conn.releaseInterface(usbInf);
								mConnectionHandler.onUsbStopped();
								return;
							}
							e.printStackTrace();
						}
					}
					if (mStop) {
						conn.close();
						conn.releaseInterface(usbInf);
						mConnectionHandler.onUsbStopped();
						return;
					}

					// 0x01 writes the 4-byte packet {cmd,0,0,0} with timeout 0, then posts what=-1
					// to mHandlerUsb1 three seconds later.
					if (mData == (byte) 0x01)
					{
						conn.bulkTransfer(epOUT, new byte[] { mData, 0, 0, 0 }, 4, 0);
						mActivity.mHandlerUsb1.sendEmptyMessageDelayed(-1, 3000);
					} else if (mData == (byte) 0x03) {
						while (mData == (byte) 0x03) {
							if (mStop) {
								mData = 0x00;
								conn.close();
								conn.releaseInterface(usbInf);
								mConnectionHandler.onUsbStopped();
								return;
							}
							mCnt++;
							mTotal = 0;

							// Every buffer is zeroed each round, so bytes from an earlier, longer
							// read do not remain in chunks that arrive short or not at all.
							for (int i = 0; i < BUFFER_CNT; i++) {
								for (int j = 0; j < BUFFER_SIZE; j++) {
									mRecvImgBuffer[i][j] = 0x00;
								}
							}

							int ret = conn.bulkTransfer(epOUT, new byte[] { mData, 0, 0, 0 }, 4, 1000);
							if (ret >= 0) {
								for (int i = 0; i < BUFFER_CNT; i++) {
									// Chunks are read with a 1500 ms timeout each, and the first
									// negative return stops the reading. For example, reads of
									// 15360, 15360 and 4000 followed by -1 give mTotal = 34720.
									int p = conn.bulkTransfer(epIN, mRecvImgBuffer[i], BUFFER_SIZE, 1500);
									Log.e("recv data", "(" + i + "," + p + ")");
									if (p < 0)
										break;
									mTotal += p;
								}

								if (mStop) {
									mData = 0x00;
									conn.close();
									conn.releaseInterface(usbInf);
									mConnectionHandler.onUsbStopped();
									return;
								}

								for (int i = 0; i < BUFFER_CNT; i++) {
									System.arraycopy(mRecvImgBuffer[i], 0, mImageData, i * BUFFER_SIZE, BUFFER_SIZE);
								}

								Message msg = new Message();

								msg.what = 0;
								msg.arg1 = mTotal;
								msg.arg2 = mCnt;

								mActivity.mHandlerUsb2.sendMessage(msg);
							} else {
								if (mStop) {
									mData = 0x00;
									conn.close();
									conn.releaseInterface(usbInf);
									mConnectionHandler.onUsbStopped();
									return;
								}

								Message msg = new Message();

								msg.what = 0;
								msg.arg1 = -2;
								msg.arg2 = mCnt;

								mActivity.mHandlerUsb2.sendMessage(msg);
							}
						}
					}

					// This is a separate if, not an else-if: when send(0x02) ends a 0x03 stream,
					// the sample read runs in the same pass.
					if (mData == (byte) 0x02) {
						int val = 0, len = 0;
						int sum = 0;
						int count = 0;
						// 5회 읽어 유효한 값(1~254)의 평균을 구한다
						for (int j = 0; j < 5; j++)
						{
							conn.bulkTransfer(epOUT, new byte[] { mData, 0, 0, 0 }, 4, 0);
							
							mRecvBuffer = new byte[30];
							len = conn.bulkTransfer(epIN, mRecvBuffer, 30, 3000);

							if (mStop) {
								mData = 0x00;
								conn.close();
								conn.releaseInterface(usbInf);
								mConnectionHandler.onUsbStopped();
								return;
							}

							val = mRecvBuffer[1] & 0xff;
							
							Log.e("Genie", "value" + j + "=" + val);
							
							if (val > 0 && val < 255)
							{
								sum += val;
								count++;
							}
						}

						if (count > 0) {
							sum = sum / count;

							mRecvBuffer[1] = (byte) sum;
						}

						// what carries the length of the last read, which is negative if it
						// failed; mData is then cleared so the next pass waits for a new command.
						mActivity.mHandlerUsb1.sendEmptyMessage(len);
						mData = 0x00;
					}
				}
			} else {
				// If the interface cannot be claimed, the connection is closed and a stop is
				// reported without entering the loop.
				conn.close();
				mConnectionHandler.onUsbStopped();
			}
		}

	}

	/**
	 * The first attached device that matches any DeviceID ends the search, either by starting the
	 * worker or by asking for permission; onDeviceNotFound is reached only when nothing matches.
	 */
	private void enumerate(IPermissionListener listener) {
		log("enumerating");
		HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviter = devlist.values().iterator();
		while (deviter.hasNext()) {// loop through devices
			UsbDevice d = deviter.next();
			log("Found device: " + String.format("", d.getVendorId(), d.getProductId()));

			Iterator<DeviceID> deviceIter = devices.iterator();
			while (deviceIter.hasNext()) { // loop through predefined list of
											// acceptible devices
				DeviceID dId = deviceIter.next();
				if (d.getVendorId() == dId.VID && d.getProductId() == dId.PID) {
					log("Device under: " + d.getDeviceName());

					if (mUsbManager.hasPermission(d)) {
						startHandler(d);
						return;
					}
					listener.onPermissionDenied(d);
					return;
				}
			}
		}
		log("no more devices found");
		mConnectionHandler.onDeviceNotFound();
	}

	private void log(Object msg) {

		Log.d(TAG, ">==< " + msg.toString() + " >==<");
	}

	private void logError(Object msg) {
		Log.e(TAG, ">==< " + msg.toString() + " >==<");
	}

	private static interface IPermissionListener {
		void onPermissionDenied(UsbDevice d);
	}

}
