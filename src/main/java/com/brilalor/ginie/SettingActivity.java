/*
 * Settings screen for a logged-in member. On create it restores the chosen UI language from shared
 * preferences, shows the app version and the auto-login flag, and, when mUno is positive, asks the
 * book manager for the member's info. That reply arrives on mHandler, which fills sex, birthday,
 * email and the three push checkboxes, and only then attaches the push click listeners. Each push
 * toggle or profile save sets the shared mChkType before sending a SettingAsk, so the handler
 * knows which box to flip back if the request fails. A language change stores a code under
 * "userLoacle", updates the resource configuration and relaunches MainActivity.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.GetInfoAsk;
import com.brilalor.ginie.model.GetInfoRep;
import com.brilalor.ginie.model.SettingAsk;
import com.brilalor.ginie.model.SettingRep;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.PostCommon;
import com.brilalor.ginie.util.UTILS;

import java.io.File;
import java.util.Locale;

public class SettingActivity extends BaseMenuActivity implements View.OnClickListener {

	/**
	 * The push boxes are fields because the listeners and the handler callbacks created later read
	 * and flip them.
	 */
	CheckBox chkAutoLogin, chkPushUpgrade, chkPushNew, chkPushEvent;
	TextView txtEmail, txtPhone;
	/**
	 * Tells mHandler which setting request is in flight: 0 upgrade push, 1 new push, 2 event push,
	 * 3 profile. There is a single value, so if two requests overlap, both replies are judged by
	 * the later type.
	 */
	int mChkType = 0;
	int mChangeType = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		isFinishWhenLogout = true;
		
		menuSetting();

		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		findViewById(R.id.imgAlarmSkin).setOnClickListener(this);
		findViewById(R.id.imgChange).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);
		findViewById(R.id.editMonth).setOnClickListener(this);
		findViewById(R.id.editDay).setOnClickListener(this);
		findViewById(R.id.imgDataFormat).setOnClickListener(this);
		findViewById(R.id.imgMemberQuit).setOnClickListener(this);
		
		
		 // The four language boxes act as a radio group only by hand: each click case below
		 // unchecks the other three.
		 CheckBox langEn = (CheckBox)findViewById(R.id.lang_en);
		 CheckBox langKo = (CheckBox)findViewById(R.id.lang_ko);
		 CheckBox langEs = (CheckBox)findViewById(R.id.lang_es);
		 CheckBox langZh = (CheckBox)findViewById(R.id.lang_zh);
		 
		 // Every preference on this screen lives in this private file. The key "userLoacle" holds
		 // 1 English, 2 Korean, 3 Spanish or 4 Chinese, and 0 when nothing has been chosen.
		 final SharedPreferences pref = this.getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		 int userLocale = pref.getInt("userLoacle", 0);
		 
		 // The default branch covers 0 and any unknown code. For example, a stored 0 with system
		 // language "ko" checks the Korean box even though nothing was saved.
		 switch(userLocale) {
		 	default:
		 		// No saved choice: follow the system language
		 		String lang = Locale.getDefault().getLanguage();
		 		if(lang.equals("es")) {
		 			langEs.setChecked(true);
		 		}else if(lang.equals("ko")) {
		 			langKo.setChecked(true);
		 		}else if(lang.equals("zh")) {
		 			langZh.setChecked(true);
		 		} else{
		 			langEn.setChecked(true);
		 		}
		 		
		 		break;
		 	case 1:
		 		langEn.setChecked(true);
		 		break;
		 	case 2:
		 		langKo.setChecked(true);
		 		break;
		 	case 3:
		 		langEs.setChecked(true);
		 		break;
		 	case 4:
		 		langZh.setChecked(true);
		 		break;
		 }
		 langEn.setOnClickListener(this);
		 langKo.setOnClickListener(this);
		 langEs.setOnClickListener(this);
		 langZh.setOnClickListener(this);
		
		chkAutoLogin = (CheckBox)findViewById(R.id.chkAutoLogin);
		chkPushUpgrade = (CheckBox)findViewById(R.id.chkPushUpgrade);
		chkPushNew = (CheckBox)findViewById(R.id.chkPushNew);
		chkPushEvent = (CheckBox)findViewById(R.id.chkPushEvent);
		
	    txtEmail = (TextView)findViewById(R.id.txtEmail);
		 
		String curVersion;
		// Starting empty means a failed package lookup shows a blank version rather than null.
		curVersion="";
		try {
			curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		((TextView) findViewById(R.id.txtVersion)).setText(curVersion); 	
		
	    // The box mirrors the stored "isauto" flag, and a click writes the new checked state
	    // straight back through setAutoLogin with no server call.
	    chkAutoLogin.setChecked(pref.getBoolean("isauto", false));
		
		chkAutoLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
				setAutoLogin(chkAutoLogin.isChecked());

			}
		});
		
		// Both the box and its text label route to setSex, so tapping either one selects that sex.
		findViewById(R.id.chkMale).setOnClickListener(this);
		findViewById(R.id.txtMale).setOnClickListener(this);
		findViewById(R.id.chkFemale).setOnClickListener(this);
		findViewById(R.id.txtFemale).setOnClickListener(this);

		// The member info reply (4000) fills the profile and push boxes and arms the push toggles.
		if (mUno > 0) {
			// The progress dialog is hidden again by mHandler on both the info success and the
			// info server-error events.
			showProgress();
			GetInfoAsk ask = new GetInfoAsk();
			ask.setUno(String.valueOf(mUno));
			ask.setQuerystring();
			// The handler is registered before the request so that the reply is delivered to this
			// activity.
			MainApplication.getBookManager().setUIHandler(mHandler);
			MainApplication.getBookManager().requestGetInfo(ask, true);
		}
	}

	/**
	 * Type 0 checks male; any other value checks female. The two boxes are kept mutually exclusive
	 * by this method.
	 */
	private void setSex(int type)
	{
		CheckBox chkMale = (CheckBox) findViewById(R.id.chkMale);
		CheckBox chkFemale = (CheckBox) findViewById(R.id.chkFemale);
		
		if (type == 0)
		{
			chkMale.setChecked(true);
			chkFemale.setChecked(false);
		}
		else
		{
			chkMale.setChecked(false);
			chkFemale.setChecked(true);
		}	
	}

	/**
	 * commit writes synchronously, so the next read of "isauto" in onCreate sees the new value.
	 */
	private void setAutoLogin(boolean isLogin)
	{
		
		SharedPreferences pref = this.getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isauto", isLogin);
		editor.commit();
	}
	
	@Override
	public void onClick(View v) {
		
		// The editor is used only by the language cases.
		final SharedPreferences pref = this.getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		
		Intent intent;
		switch (v.getId()) {

		case R.id.btnMenu:
			slideStart();
			break;
			
		case R.id.btnHome:
			intent = new Intent(this, MainActivity.class); 
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);			
			break;

		case R.id.chkMale:
		case R.id.txtMale:
			setSex(0);
			break;

		case R.id.chkFemale:
		case R.id.txtFemale:
			setSex(1);
			break;
	
		// The items are "1" to "12", and the picked index maps to which+1: index 4 writes "5",
		// with no zero padding.
		case R.id.editMonth:
			final String[] months = new String[12];
			for(int i=0;i<12;i++)
			{
				months[i] = String.valueOf(i+1); 
			}
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);

			dlg.setItems(months, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					TextView editMonth = (TextView) findViewById(R.id.editMonth); 
					editMonth.setText(String.valueOf((which+1)));
				}
			 });

			dlg.show();			
			break;
		// The list always has 31 entries whatever month is shown, so changeProfile can receive a
		// pair such as month 2, day 31.
		case R.id.editDay:
			final String[] days = new String[31];
			for(int i=0;i<31;i++)
			{
				days[i] = String.valueOf(i+1); 
			}
			AlertDialog.Builder dlg1 = new AlertDialog.Builder(this);

			dlg1.setItems(days, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					TextView editDay = (TextView) findViewById(R.id.editDay); 
					editDay.setText(String.valueOf((which+1)));
				}
			 });

			dlg1.show();			
			break;
		// The alarm skin screen replaces this one, because finish follows the start.
		case R.id.imgAlarmSkin:
			Intent intent1 = new Intent(this, SetAlarmActivity.class); 
			startActivity(intent1);
			overridePendingTransition(0,0);			
			finish();
			break;
		case R.id.imgMemberQuit :
			
			// After the user confirms, PostCommon sends "mT=memberquit" with the member number.
			// The runnable passed to it clears auto-login and then logs out.
			UTILS.confirm(getString(R.string.strMemberQuitConfirm), this, new Runnable() {
				
				@Override
				public void run() {
					PostCommon _api = new PostCommon(SettingActivity.this, "mT=memberquit&uno=" + String.valueOf(mUno), new Runnable() {
						
						@Override
						public void run() {
							setAutoLogin(false);
							logout();				
						}
						});
					_api.execute();
				}
			});
						
			break;
		case R.id.imgChange :
			
			changeProfile();
			
			
			break;
		case R.id.btnLogout:			
			logout();
			break;
		// After the user confirms, this deletes each direct child of the home directory.
		// File.delete fails on a non-empty subdirectory, so only files and empty folders are
		// removed. It then formats the local database through DbAdapter.
		case R.id.imgDataFormat :
			UTILS.confirm(getString(R.string.strDataFormatConfirm), this, new Runnable() {
				
				@Override
				public void run() {
					
					File dir = new File(UTILS.getHomeDirPath());
				    if (dir.isDirectory()) {
				        String[] children = dir.list();
				        for (int i = 0; i < children.length; i++) {
				            new File(dir, children[i]).delete();
				        }
				    }
					
					DbAdapter dbAdapter = new DbAdapter(SettingActivity.this);
					dbAdapter.open();
					dbAdapter.formatData();
					dbAdapter.close();					
					Toast.makeText(SettingActivity.this, R.string.strDataFormatComplete, Toast.LENGTH_SHORT).show();					
				}
			});
			break;
			
		case R.id.lang_en :
		{
			((CheckBox)findViewById(R.id.lang_ko)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_es)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_zh)).setChecked(false);			
			
			// Code 1 matches case 1 of the onCreate switch, so the English box is checked on the
			// next visit.
			editor.putInt("userLoacle", 1);
	    	editor.commit();
			
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			// updateConfiguration changes the live resources. restartApp then relaunches
			// MainActivity so the screens load strings in the new language.
			config.locale = Locale.ENGLISH;
			res.updateConfiguration(config, null);
			
			restartApp();
			
			
			break;
			
		}
	
		case R.id.lang_ko :
			
		{
			
			((CheckBox)findViewById(R.id.lang_en)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_es)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_zh)).setChecked(false);
			
			editor.putInt("userLoacle", 2);
	    	editor.commit();
			
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			config.locale = Locale.KOREAN;
			res.updateConfiguration(config, null);

			
			restartApp();
			break;
		}
		
		case R.id.lang_es :
		{
			((CheckBox)findViewById(R.id.lang_ko)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_en)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_zh)).setChecked(false);
			
			editor.putInt("userLoacle", 3);
	    	editor.commit();
			
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			// Spanish is given an explicit country of ES, while the other languages use
			// language-only constants.
			config.locale = new Locale("es", "ES");
			res.updateConfiguration(config, null);	
			
			restartApp();
			break;
			
		}
		case R.id.lang_zh :
			
		{
			
			((CheckBox)findViewById(R.id.lang_ko)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_en)).setChecked(false);
			((CheckBox)findViewById(R.id.lang_es)).setChecked(false);
			
			editor.putInt("userLoacle", 4);
	    	editor.commit();
			
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			config.locale = Locale.CHINESE;
			res.updateConfiguration(config, null);
			
			restartApp();
			break;
		}
		}
		
	}
	
	/**
	 * Shows a wait dialog, then after 1000 ms starts MainActivity, dismisses it and closes this screen.
	 */
	private void restartApp(){
		// The wait text is a fixed English string, not a resource, so it does not follow the
		// language just chosen.
		final ProgressDialog wait = ProgressDialog.show(this, "", "Please wait...");

		Handler animationHandler = new Handler();
		// The runnable is posted to this thread's looper 1000 ms later. It starts MainActivity,
		// dismisses the dialog and closes this screen.
		animationHandler.postDelayed(new Runnable(){
		    @Override
		    public void run() 
		    {
		    	startActivity(new Intent(SettingActivity.this, MainActivity.class));
		       wait.dismiss();
		       finish();
		    }
		}, 1000);
	}
	
	/**
	 * Logout only resets "uno" to 0 and leaves "isauto" alone, which is why the member-quit path
	 * clears auto-login itself first.
	 */
	private void logout(){
		SharedPreferences pref = this.getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("uno", 0);
		editor.commit();

		Intent intent = new Intent(SettingActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);			
	}

	/**
	 * The birthday is joined as year-month-day without padding: 1990, 3 and 7 give "1990-3-7". If
	 * any part is empty, strBirthdayAlert is shown and nothing is sent. Sex is "0" when the male
	 * box is checked and "1" otherwise.
	 */
	private void changeProfile() {
		String strYear = ((EditText) findViewById(R.id.editYear)).getText().toString();
		String strMonth = ((TextView) findViewById(R.id.editMonth)).getText().toString();
		String strDay = ((TextView) findViewById(R.id.editDay)).getText().toString(); 
		
		if (strYear.equals("") || strMonth.equals("") || strDay.equals(""))
		{
			Toast.makeText(this, R.string.strBirthdayAlert, Toast.LENGTH_SHORT).show();
			return;
		}

		String strBirthday = strYear + "-" + strMonth + "-" + strDay;
		String  sex;
		CheckBox chkMale = (CheckBox) findViewById(R.id.chkMale);
		if (chkMale.isChecked())
		{
			sex = "0";
		}
		else
		{
			sex = "1";
		}

		
		showProgress();

		// Type 3 makes a failed reply leave all three push boxes untouched.
		mChkType = 3;
		SettingAsk regask = new SettingAsk();
		regask.setType(3);
		regask.setUno(String.valueOf(mUno));
		regask.setSex(sex);
		regask.setBirth(strBirthday);
		
		regask.setQuerystring();
		MainApplication.getBookManager().setUIHandler(mHandler);
		MainApplication.getBookManager().requestSetting(regask, true);
	}

	/**
	 * Handles the info and setting replies sent by the book manager, with both success and
	 * server-error events for each.
	 */
	private Handler mHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			if (msg.what == EventCode.EVENT_GETINFO_SERVER_ERROR)
			{
				hideProgress();
				Toast.makeText(SettingActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == EventCode.EVENT_GETINFO_SUCCESS)
			{
				
				hideProgress();
				GetInfoRep getInforep = (GetInfoRep) msg.obj;
				// A code of "Y" means the info was found. Any other code shows the server's error
				// message and leaves the push boxes without listeners.
				if (getInforep.getCode().toString().equals("Y"))
				{
					// An exception from any getter ends this block silently, so the fields after
					// it and the push listeners stay unset.
					try {
					
					// A sex of "0" selects male; any other value selects female.
					if(getInforep.getSex().equals("0") ) {
						setSex(0);
					}else    {
						setSex(1);	
					}
					
					// Splitting "1990-03-07" fills 1990, 03 and 07. A shorter string fills only
					// the leading fields, and the length checks keep the indexes in range.
					String[] birthdays = getInforep.getBirth().split("-");
					if (birthdays.length > 0 )
					{
						((EditText) findViewById(R.id.editYear)).setText(birthdays[0]);
					}
					if (birthdays.length > 1 )
					{
						((TextView) findViewById(R.id.editMonth)).setText(birthdays[1]);
					}
					if (birthdays.length > 2 )
					{
						((TextView) findViewById(R.id.editDay)).setText(birthdays[2]);
					}
					if(getInforep.getIsuppush().equals("1")) {
						chkPushUpgrade.setChecked(true);					
					}else {
						chkPushUpgrade.setChecked(false);					
					}					
					if(getInforep.getIsnewpush().equals("1")) {
						chkPushNew.setChecked(true);					
					}else {
						chkPushNew.setChecked(false);					
					}					
					if(getInforep.getIseventpush().equals("1")) {
						chkPushEvent.setChecked(true);					
					}else {
						chkPushEvent.setChecked(false);					
					}		
					
					txtEmail.setText(getInforep.getUid());
					
					// Checking happens before this runs, so the box's isChecked is already the new
					// state. That state is sent as "1" or "0" with type 0.
					chkPushUpgrade.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgress();

							mChkType = 0;
							SettingAsk settingask = new SettingAsk();
							settingask.setUno(String.valueOf(mUno));
							settingask.setType(mChkType);
							if(chkPushUpgrade.isChecked()) {
								settingask.setIsuppush("1");
							}else{
								settingask.setIsuppush("0");
							}

							settingask.setQuerystring();
							MainApplication.getBookManager().setUIHandler(mHandler);
							MainApplication.getBookManager().requestSetting(settingask, true);
						}
					});
					// Same pattern as the upgrade box, with type 1 and the new-push flag.
					chkPushNew.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgress();

							mChkType = 1;
							SettingAsk settingask = new SettingAsk();
							settingask.setUno(String.valueOf(mUno));
							settingask.setType(mChkType);
							if(chkPushNew.isChecked()) {
								settingask.setIsnewpush("1");
							}else{
								settingask.setIsnewpush("0");
							}

							settingask.setQuerystring();
							MainApplication.getBookManager().setUIHandler(mHandler);
							MainApplication.getBookManager().requestSetting(settingask, true);
						}
					});
					// Same pattern, with type 2 and the event-push flag.
					chkPushEvent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgress();

							mChkType = 2;
							SettingAsk settingask = new SettingAsk();
							settingask.setUno(String.valueOf(mUno));
							settingask.setType(mChkType);
							if(chkPushEvent.isChecked()) {
								settingask.setIseventpush("1");
							}else{
								settingask.setIseventpush("0");
							}

							settingask.setQuerystring();
							MainApplication.getBookManager().setUIHandler(mHandler);
							MainApplication.getBookManager().requestSetting(settingask, true);
						}
					});			
					} catch(Exception e) {
						
					}
				}
				else
				{
					Toast.makeText(SettingActivity.this, getInforep.getErrormsg(), Toast.LENGTH_SHORT).show();
				}				
			}
			else if (msg.what == EventCode.EVENT_SETTING_SERVER_ERROR)
			{
				// The click already toggled the box, so flipping it again restores the value the
				// server still holds. Type 3 reverts nothing.
				hideProgress();
				Toast.makeText(SettingActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
				// Request failed: revert the checkbox the user just toggled
				if (mChkType == 0)
				{
					chkPushUpgrade.setChecked(!chkPushUpgrade.isChecked());
					
				}
				else if (mChkType == 1)
				{
					chkPushNew.setChecked(!chkPushNew.isChecked());
				}
				else if (mChkType == 2)
				{
					chkPushEvent.setChecked(!chkPushEvent.isChecked());
				}				
			}
			else if (msg.what == EventCode.EVENT_SETTING_SUCCESS)
			{
				hideProgress();
				SettingRep settingrep = (SettingRep) msg.obj;
				// A reply that arrives with a code other than "Y" is treated like a failure: the
				// box is reverted and the server's message is shown.
				if (!settingrep.getCode().equals("Y"))
				{
					if (mChkType == 0)
					{
						chkPushUpgrade.setChecked(!chkPushUpgrade.isChecked());
					}
					else if (mChkType == 1)
					{
						chkPushNew.setChecked(!chkPushNew.isChecked());
					}
					else if (mChkType == 2)
					{
						chkPushEvent.setChecked(!chkPushEvent.isChecked());
					}
					else if (mChkType == 3)
					{						
					}
					Toast.makeText(SettingActivity.this, settingrep.getErrormsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		
		// While the slide menu is open, back uses the default behaviour; otherwise it returns to
		// MainActivity and closes this screen.
		if(menuOut) {
			super.onBackPressed();			
		}else {
		
		Intent intent = new Intent(this, MainActivity.class); 
		startActivity(intent);
		finish();
		overridePendingTransition(0,0);
		}
	}
}
