/*
 * Home screen that shows whether the measuring USB device is attached and sends each button tap to
 * another screen. A device counts as attached when its vendor ID is either UTILS.DEVICE_VENDOR_ID
 * or UTILS.DEVICE_VENDOR_ID1 and its product ID is UTILS.DEVICE_PRODUCT_ID. onResume rescans the
 * attached devices, and mUsbReceiver updates the status on a custom "deviceconnect" broadcast or a
 * detach broadcast. Both paths go through setDeviceConnect, which keeps mConnect and the status
 * banner in step; the scan button reads mConnect. Buttons that need a user check the inherited
 * defaultUno and otherwise open ManageUserActivity, and most navigations finish this screen.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

public class MainActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request code for both the LoginActivity and ManageUserActivity launches, so onActivityResult
	 * handles results from either one the same way.
	 */
	private static final int REQUEST_LOGIN = 1;
	public int PADDING_SIZE;
	public double SCREEN_HEIGHT;
	public double SCREEN_WIDHT;
	/**
	 * Time in milliseconds of the last back press that only showed the exit toast; onBackPressed
	 * measures the double-press window from it.
	 */
	long mPrevBackTime = 0;
	private UserInfo userInfo = new UserInfo();
	private UsbManager mManager;
	TextView txtStatus, txtStatusTitle;
	/**
	 * Written only by setDeviceConnect; the scan button opens PrepareActivity only while this is
	 * true.
	 */
	boolean mConnect = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		findViewById(R.id.btnHotIsue).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		findViewById(R.id.btnScan).setOnClickListener(this);
		findViewById(R.id.btnAnalyze).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnNotice).setOnClickListener(this);
		findViewById(R.id.btnRecomm).setOnClickListener(this);
		findViewById(R.id.btnTrouble).setOnClickListener(this);

		txtStatus = (TextView)findViewById(R.id.txtStatus);
		txtStatusTitle = (TextView)findViewById(R.id.txtStatusTitle);

		// A caller can ask for the login screen through the "needlogin" extra; onNewIntent repeats
		// this check for intents that reach an existing instance.
		boolean needLogin = getIntent().getBooleanExtra("needlogin", false);
		if (needLogin) {
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_LOGIN);
			overridePendingTransition(R.anim.appear_from_left, 0);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("deviceconnect");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("finish");
		// The receiver reads mManager, which is assigned on the next line; broadcasts are
		// delivered on the main thread only after onCreate returns, so the receiver always sees it
		// set. onDestroy unregisters it.
		this.registerReceiver(mUsbReceiver, filter);
		mManager = (UsbManager) getSystemService(Context.USB_SERVICE);


		Log.e("MainActivity", "main defaultUno = " + defaultUno);
		// Positive values mean a user is chosen; zero or less leaves userInfo as the empty object
		// created at construction.
		if (defaultUno > 0) {
			userInfo = getUserInfo(defaultUno);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner is reset to disconnected first, so it shows connected only if the scan below
		// finds a matching device; the first match ends the loop.
		setDeviceConnect(false);
		for (UsbDevice usbDevice : mManager.getDeviceList().values()) {
			if ((usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID1 || usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID) && usbDevice.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
				try {
					setDeviceConnect(true);
				}
				catch(Exception e) {
					Log.d("deviceError", e.toString());
				}
				setDeviceConnect(true);
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	/**
	 * Sets mConnect and, as one step, switches the layoutStatus background and both status texts
	 * between the connected and disconnected resources, so the banner and the flag cannot
	 * disagree.
	 */
	public void setDeviceConnect(boolean isConn) {
		if (isConn) {
			mConnect = isConn;
			findViewById(R.id.layoutStatus).setBackgroundResource(R.drawable.main_top);
			txtStatusTitle.setText(R.string.strDeviceConnectScanStart1);
			txtStatus.setText(R.string.strDeviceConnectScanStart2);
		}
		else {
			mConnect = isConn;
			findViewById(R.id.layoutStatus).setBackgroundResource(R.drawable.main_top_disconect);
			txtStatusTitle.setText(R.string.strDeviceDisconnectOtherStart1);
			txtStatus.setText(R.string.strDeviceDisconnectOtherStart2);
		}
	}

	/**
	 * On "deviceconnect" the device list is scanned again and the banner only ever moves to
	 * connected; if nothing matches, the current state stays. A detach changes the banner only
	 * when the detached device has the expected IDs, so unplugging other USB devices has no
	 * effect. "finish" closes this screen without animation.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("deviceconnect")) {
				for (UsbDevice usbDevice : mManager.getDeviceList().values()) {
					if ((usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID1 || usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID) && usbDevice.getProductId() == UTILS.DEVICE_PRODUCT_ID) {

						try {
							setDeviceConnect(true);
						}
						catch(Exception e) {
							Log.e("deviceError", e.toString());
						}
						setDeviceConnect(true);
						break;
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ((usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID1 || usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID) && usbDevice.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
					try {
						setDeviceConnect(false);
					}
					catch(Exception e) {
						Log.d("deviceError", e.toString());
					}
				}
			}
			else if (action.equals("finish")) {
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean needLogin = intent.getBooleanExtra("needlogin", false);
		if (needLogin) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, REQUEST_LOGIN);
			overridePendingTransition(R.anim.appear_from_left, 0);
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		// Every branch that leaves this screen also calls finish(), so MainActivity does not stay
		// on the back stack behind the screen it opens.
		switch (v.getId()) {
			case R.id.btnHotIsue:
				intent = new Intent(this, WebViewActivity.class);
				// WebViewActivity gets the page to show in its "url" extra; some buttons pass a
				// UTILS constant, others a bare local page name.
				intent.putExtra("url", UTILS.WEB_URL_HOTISUE);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();

				break;
			case R.id.btnMenu:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", "main.html");
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				break;
			case R.id.btnScan:
				// Scanning needs both a chosen user and an attached device. Without a user, a
				// toast is shown and the user list is opened. Without the device, the toast
				// repeats the two-line disconnected text shown in the banner.
				if(defaultUno > 0) {
					if (mConnect) {
						intent = new Intent(this, PrepareActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					} else {
						Toast.makeText(this, getResources().getString(R.string.strDeviceDisconnectOtherStart1) + "\n" + getResources().getString(R.string.strDeviceDisconnectOtherStart2), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(this, R.string.strMsg0, Toast.LENGTH_SHORT).show();
					intent = new Intent(this, ManageUserActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
					overridePendingTransition(R.anim.appear_from_left, 0);
					finish();
				}
				break;
			case R.id.btnAnalyze:
				if(defaultUno > 0) {
					intent = new Intent(this, AnalyzeActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
				else {
					Toast.makeText(this, R.string.strMsg0, Toast.LENGTH_SHORT).show();
					intent = new Intent(this, ManageUserActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
					overridePendingTransition(R.anim.appear_from_left, 0);
					finish();
				}
				break;
			case R.id.btnSetting:
				intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				break;
			case R.id.btnNotice:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", "smartskin0.html");
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				break;
			case R.id.btnRecomm:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", UTILS.WEB_URL_RECOMM);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				break;
			case R.id.btnTrouble:
				if(defaultUno > 0) {
					intent = new Intent(this, TroubleListActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
				else {
					Toast.makeText(this, R.string.strMsg0, Toast.LENGTH_SHORT).show();
					intent = new Intent(this, ManageUserActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
					overridePendingTransition(R.anim.appear_from_left, 0);
					finish();
				}
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful login reloads the user number. ACTIVITY_FINISH_CODE from a child closes this
		// screen as well.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_LOGIN) {
				getUno();
			}
		}
		else if (resultCode == UTILS.ACTIVITY_FINISH_CODE) {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Exiting takes two back presses within 1500 ms. Example: a press at 10000 with
		// mPrevBackTime 0 differs by more than 1500, so the toast shows and 10000 is stored. A
		// press at 10900 (900 ms later) finishes the activity, while one at 12000 (2000 ms later)
		// would only show the toast again.
		long curtime = System.currentTimeMillis();
		if (curtime - mPrevBackTime > 1500) {
			Toast.makeText(this, R.string.strMainExit, Toast.LENGTH_SHORT).show();
			mPrevBackTime = curtime;
		}
		else {
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
