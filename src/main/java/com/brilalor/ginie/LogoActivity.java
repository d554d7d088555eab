/*
 * Runs the launch screen. It applies the saved UI language, then looks for an attached USB device
 * with the expected vendor and product ids; if this app's task is already running, it only
 * broadcasts "deviceconnect" and closes. Otherwise it shows the app version, lets DbAdapter check
 * the database against that version, and asks the shared book manager for the "troublecate"
 * category list, with mHandler receiving the reply. The category reply compares the server's last
 * version with curVersion and may offer a download. Then checkAutoLogin either logs in with saved
 * credentials or waits two seconds. Each of these continuing paths ends by opening MainActivity,
 * with "needlogin" set when login did not succeed.
 */
package com.brilalor.ginie;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.CateListAsk;
import com.brilalor.ginie.model.CateListRep;
import com.brilalor.ginie.model.LoginAsk;
import com.brilalor.ginie.model.LoginRep;
import com.brilalor.ginie.util.CateInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LogoActivity extends BaseActivity
{
	private UsbManager mManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logo);	

		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		// One editor carries the locale choice, and only the commit near the end of onCreate saves
		// it, so the early return for an attached device leaves a first-run choice unsaved.
		SharedPreferences.Editor editor = pref.edit();
		// Missing or zero means no choice yet; 1 to 4 select English, Korean, Spanish (Spain) or
		// Chinese below.
		int userLocale = pref.getInt("userLoacle", 0);
		Log.d("userLocale", "userLocale = "+userLocale);
		if (userLocale < 1)
		{
			// First-run mapping from the system language: zh gives 4, es gives 3, ko gives 2 and
			// anything else gives 1; e.g. a device set to French gets 1 and English resources.
			String lang = Locale.getDefault().getLanguage();
			if(lang.equals("zh"))
			{
				editor.putInt("userLoacle", 4);
				userLocale = 4;
			}
			else if(lang.equals("es"))
			{
				editor.putInt("userLoacle", 3);
				userLocale = 3;
			}
			else if(lang.equals("ko"))
			{
				editor.putInt("userLoacle", 2);
				userLocale = 2;
			}
			else
			{
				editor.putInt("userLoacle", 1);
				userLocale = 1;
			}			
		}
		
		if(userLocale > 0)
		{
			Configuration config;
			Resources res;
			
			// Stored values above 4 match no case and keep the current configuration.
			switch(userLocale)
			{
			case 1:
				res = getApplicationContext().getResources();
				config = res.getConfiguration();
				config.locale = Locale.ENGLISH;
				// Updating the application's Resources configuration makes later lookups through
				// those Resources use the chosen language.
				res.updateConfiguration(config, null);
				break;
			case 2:
				res = getApplicationContext().getResources();
				config = res.getConfiguration();
				config.locale = Locale.KOREAN;
				res.updateConfiguration(config, null);
				break;
			case 3:
				res = getApplicationContext().getResources();
				config = res.getConfiguration();
				config.locale = new Locale("es", "ES");
				res.updateConfiguration(config, null);
				break;
			case 4:
				res = getApplicationContext().getResources();
				config = res.getConfiguration();
				config.locale = Locale.CHINESE;
				res.updateConfiguration(config, null);
				break;
			}
		}
		
		mManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		// The first device with a vendor id of UTILS.DEVICE_VENDOR_ID or DEVICE_VENDOR_ID1 and a
		// matching product id ends the search, whether or not it triggers the exit below.
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		for (UsbDevice device : deviceList.values())
		{
			if ((device.getVendorId() == UTILS.DEVICE_VENDOR_ID || device.getVendorId() == UTILS.DEVICE_VENDOR_ID1) && device.getProductId() == UTILS.DEVICE_PRODUCT_ID)
			{
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				// Only the top task is inspected. If its top activity is in this package and more
				// than one activity runs in it, the device event is broadcast there and this
				// launch closes without loading anything.
				List<RunningTaskInfo> Info=am.getRunningTasks(1); 
				if(Info!=null)
				{ 
					RunningTaskInfo runInfo = Info.get(0);
					String className = runInfo.topActivity.getClassName();  // className is top activity name. 
					String packageName = runInfo.topActivity.getPackageName();
					int cnt = runInfo.numRunning;
					Log.e("top activity", className);
					
					if(packageName.equals("com.brilalor.ginie") && cnt > 1)
					{						
						Intent intent = new Intent("deviceconnect");
						sendBroadcast(intent);
						finish();
						return;
					}
				}
				break;
			}
		}

		try
		{
			// If the package lookup fails, curVersion stays empty, the label reads "Version " and
			// the server version comparison below uses the empty string.
			curVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		((TextView)findViewById(R.id.txtVersion)).setText("Version "+curVersion);
		
		// The database is checked on the main thread, and the adapter is closed before the network
		// request is made.
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.checkDatabaseVer(curVersion);
		dbAdapter.runTempSql();
		dbAdapter.close();
		
		editor.commit();
		UTILS.makeHomeDirPath();
		
		loadCategorys();
	}
	
	String curVersion = "";
	
	/**
	 * Handles the events of both requests made from this screen, since loadCategorys and
	 * checkAutoLogin each install it as the manager's UI handler.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == EventCode.EVENT_LOGIN_SERVER_ERROR)
			{
				Intent intent = new Intent(LogoActivity.this, MainActivity.class);
				intent.putExtra("needlogin", true);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			else if(msg.what == EventCode.EVENT_LOGIN_SUCCESS)
			{
				LoginRep loginrep = (LoginRep)msg.obj;	
				// A "Y" code stores the returned uno and opens MainActivity without extras; any
				// other code opens it with "needlogin" set to true.
				if(loginrep.getCode().toString().equals("Y"))
				{	//login success
					try
					{
						SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						// A non-numeric uno makes parseInt throw; the empty catch skips the save,
						// but MainActivity still opens without "needlogin".
						editor.putInt("uno", Integer.parseInt(loginrep.getUno()));			
						editor.commit();
					}
					catch(Exception e)
					{}
					
					Intent intent = new Intent(LogoActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
				else
				{
					Intent intent = new Intent(LogoActivity.this, MainActivity.class);
					intent.putExtra("needlogin", true);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			}
			else if (msg.what == EventCode.EVENT_CATELIST_SERVER_ERROR)
			{
				// Without the category list the launch stops: the activity finishes and no further
				// screen opens.
				Toast.makeText(LogoActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(0, 0);
			}
			else if (msg.what == EventCode.EVENT_CATELIST_SUCCESS)
			{
				CateListRep rep = (CateListRep)msg.obj;
				List<CateInfo> list = new ArrayList<CateInfo>();
				rep.xmlParserList(list);				
				
				// Any difference from curVersion, older or newer, brings up the prompt; e.g. a
				// server "1.3" against installed "1.2" prompts, and so would "1.1".
				if(!rep.getLastVer().equals(curVersion))
				{
					// The confirm runnable and the second runnable both continue to
					// checkAutoLogin, so declining the update still completes the launch.
					UTILS.confirm(getResources().getString(R.string.strLogoVersionCheck), LogoActivity.this, new Runnable(){
						public void run() {
							String url = rep.getDownURL();
							if(!url.startsWith("http://") && !url.startsWith("https://"))
								url = "http://"+url;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							// The viewer starts in a new task, and auto-login runs at once without
							// waiting for it.
							checkAutoLogin();
						}
					},
					new Runnable(){
						public void run() {							
							checkAutoLogin();
						}
					}
					);					
				}
				else
					checkAutoLogin();
			}
			else if(msg.what == 1)
			{
				Intent intent = new Intent(LogoActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * The rest of the launch continues only from the reply to this request in mHandler.
	 */
	private void loadCategorys()
	{
		CateListAsk ask = new CateListAsk();
		ask.setmT("troublecate");
		ask.setQuerystring();
		
		MainApplication.getBookManager().setUIHandler(mHandler);
		MainApplication.getBookManager().requestCateList(ask, true);
	}
	
	private void checkAutoLogin()
	{	
		// Reads the values LoginActivity saved; missing keys give empty strings, and auto-login
		// stays off unless "isauto" was saved as true.
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		boolean isAuto = pref.getBoolean("isauto", false);
	
		String id = pref.getString("id", "");
		String passwd = pref.getString("passwd", "");
		String pushid = pref.getString("pushid", "");
	
		// Push registration is started when no push id is stored, but nothing waits for it: the
		// login below still sends the empty push id.
		if(pushid.equals(""))
		{			
			doGCMRegister();
		}
		// With auto-login on, the login reply decides the next screen; otherwise a what-1 message
		// is posted after 2000 ms, so the logo stays up for about two seconds before MainActivity
		// opens.
		if(isAuto)
		{
			LoginAsk loginask = new LoginAsk();
			loginask.setId(id);
			loginask.setPasswd(passwd);
			loginask.setPushid(pushid);
			loginask.setQuerystring();
	
			MainApplication.getBookManager().setUIHandler(mHandler);
			MainApplication.getBookManager().requestLogin(loginask, true);
		}
		else
		{
			mHandler.sendEmptyMessageDelayed(1, 2000);
		}
	}
	
	private static String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	
	public void doGCMRegister()
	{
		// Sends the C2DM registration intent; the "app" extra holds a broadcast PendingIntent that
		// identifies this app, and "sender" carries PROJECT_ID.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", PROJECT_ID); 
		startService(registrationIntent);
	}	
}
