package com.brilalor.ginie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

/**
 * Base for screens with the sliding menu. Subclasses must call menuSetting after setting a layout
 * that contains layoutMain, layoutOther, layoutMask, txtMenuLogin and every menu image id.
 */
public class BaseMenuActivity extends BaseActivity implements Animation.AnimationListener {

	RelativeLayout mLayoutMain;

	LinearLayout mLayoutOther;

	LinearLayout mLayoutMask;

	/**
	 * When true, logging out reopens MainActivity and finishes this screen. Otherwise the menu
	 * just snaps closed.
	 */
	public boolean isFinishWhenLogout = false; // logout시 메인으로 가야 하는지를 판단

	float mStartX; // X position where the touch started
	public boolean menuOut = false; // Has the menu been pulled out?
	AnimParams animParams = new AnimParams();

	public final static int REQUEST_MENU_LOGIN = 33;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 알람 상태 표시
	 */
	public void showAlarmState() // 알람 상태 보여주기
	{
		// The alarm icon is shown when any of alarm_day_0 to alarm_day_6 equals 1, the same test
		// BootReceiver uses before scheduling. MODE_MULTI_PROCESS makes the values be re-read from
		// storage.
		View v = findViewById(R.id.btnAlarm);
		if (v != null)
		{
			boolean isSet = false;
			SharedPreferences pref = getSharedPreferences(
					"com.brilalor.ginie", MODE_MULTI_PROCESS);
			for (int i = 0; i < 7; i++)
			{
				if (pref.getInt("alarm_day_" + i, 0) == 1)
				{
					isSet = true;
					break;
				}
			}
			if (isSet == false)
				v.setVisibility(View.INVISIBLE);
			else
				v.setVisibility(View.VISIBLE);
		}
	}

	public void menuSetting() {

		// 슬라이드 메뉴
		findViewById(R.id.menuImgHome).setOnTouchListener(onMenuTouchListener);
		findViewById(R.id.menuImgLogin).setOnTouchListener(onMenuTouchListener);
		findViewById(R.id.menuImgSetting).setOnTouchListener(
				onMenuTouchListener);

		// slideMenuSelect
		findViewById(R.id.menuSlideImg1).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg2).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg3).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg4).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg5).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg6).setOnTouchListener(
				onMenuTouchListener);
		findViewById(R.id.menuSlideImg7).setOnTouchListener(
				onMenuTouchListener);

		showLoginState(); // 로그아웃 메뉴
		mLayoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		mLayoutOther = (LinearLayout) findViewById(R.id.layoutOther);
		mLayoutMask = (LinearLayout) findViewById(R.id.layoutMask);

		// The mask stays hidden until the menu is out. While out, it covers the main layout so a
		// tap on it closes the menu.
		mLayoutMask.setVisibility(LinearLayout.INVISIBLE);

		mLayoutMask.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (menuOut) {
					slideStart();
				}
			}
		});

		mLayoutOther.setOnTouchListener(onMenuTouchListener);

		mLayoutMain.setClickable(true);

		showAlarmState(); // 알람 표시 상태

		// Failures while loading the default user are swallowed, so the menu stays usable without
		// a user; the connection is closed either way.
		DbAdapter db = new DbAdapter(this);
		try
		{
			db.open();
			UserInfo userInfo = db.getUserById(defaultUno);
			changeUserMenuBoard(userInfo);
		}
		catch(Exception e){}
		finally { db.close(); }
	}

	/**
	 * Only acts while the menu is out; otherwise every touch is consumed and ignored. DOWN records
	 * X, and UP compares against it with a 20 px threshold. For example, down at 300 and up at 250
	 * gives 50 > 20, which closes the menu. Right drags are not consumed, and anything smaller
	 * counts as a click on v.
	 */
	View.OnTouchListener onMenuTouchListener = new View.OnTouchListener()
	{ // This is where we process the touch input

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (menuOut && (event.getAction() == MotionEvent.ACTION_DOWN))
			{ // Start keeping track of the input
				mStartX = event.getX();
			} // Check if finger was lifted
			else if (menuOut
					&& (event.getAction() == MotionEvent.ACTION_UP))
			{
				float currentX = event.getX();
				Log.e("BaseMenuTouch", mStartX + " => " + currentX);
				// If the finger was dragged to the left and the menu is pulled
				// out
				// the close the menu
				if (menuOut && ((mStartX - currentX) > 20.0f))
				{
					slideStart();
				} // If the finger was dragged to the right, the touch is not consumed
				else if ((currentX - mStartX) > 20.0f)
				{
					return false;
				}
				else
				{ // The finger was not dragged, therefore it is a click
					Log.e("BaseMenuTouch", "View ID:" + v.getId());

					// 메뉴 선택시 동작
					if (v.getId() == R.id.menuImgHome)
					{ // goto Home
						Intent intent = new Intent(BaseMenuActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					}
					else if (v.getId() == R.id.menuImgLogin)
					{
						if (mUno > 0)
						{ 
							// commit() writes uno 0 synchronously, so the next getUno on any
							// screen sees the logged-out state.
							SharedPreferences pref = getSharedPreferences(
									"com.brilalor.ginie", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("uno", 0);
							editor.commit();

							Toast.makeText(BaseMenuActivity.this,
									R.string.strLogOutString,
									Toast.LENGTH_LONG).show();

							mUno = 0;
							showLoginState();
							if (isFinishWhenLogout) { // 다른 메뉴에서 접근했으면
														// main으로 가주고

								Intent intent = new Intent(BaseMenuActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);

							}
							else
							{
								goOriginalScreen();
							}
						}
						else {
							// The login result comes back through onActivityResult with
							// REQUEST_MENU_LOGIN.
							Intent intent = new Intent(BaseMenuActivity.this,LoginActivity.class);
							startActivityForResult(intent, REQUEST_MENU_LOGIN);
							overridePendingTransition(R.anim.appear_from_left, 0);
						}
					}
					else if (v.getId() == R.id.menuImgSetting) {
						Intent intent = new Intent(BaseMenuActivity.this,
								SettingActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}

					// slideMenuSelect
					else if (v.getId() == R.id.menuSlideImg1)
					{
						// The first three slide items need a default user (defaultUno > 0).
						// Otherwise user management opens with the same request code as login.
						if(defaultUno > 0){
							boolean mConnect = false;
							UsbManager mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
							// Measurement starts only if an attached device has one of these two
							// vendor IDs and product ID 3.
							for (UsbDevice device : mManager.getDeviceList().values()) {
					        	if (device.getVendorId() == UTILS.DEVICE_VENDOR_ID || device.getVendorId() == UTILS.DEVICE_VENDOR_ID1) {
					        		if (device.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
					        			mConnect = true;
					        		}
					        	}
					        }
							if (mConnect) {
								Intent intent = new Intent(BaseMenuActivity.this,PrepareActivity.class);
								startActivity(intent);
								overridePendingTransition(0, 0);
								finish();
								return true;
							} else {
								Toast.makeText(BaseMenuActivity.this, getResources().getString(R.string.strDeviceDisconnectOtherStart1) +"\n" + getResources().getString(R.string.strDeviceDisconnectOtherStart2),Toast.LENGTH_SHORT).show();
								return true;
							}
						}else{
							Toast.makeText(BaseMenuActivity.this,R.string.strMsg0,Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(BaseMenuActivity.this,ManageUserActivity.class);
							startActivityForResult(intent, REQUEST_MENU_LOGIN);
							overridePendingTransition(R.anim.appear_from_left, 0);
						}
					}
					else if (v.getId() == R.id.menuSlideImg2)
					{
						if(defaultUno > 0){
							Intent intent = new Intent(BaseMenuActivity.this,AnalyzeActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						} else {
							Toast.makeText(BaseMenuActivity.this,R.string.strMsg0,Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(BaseMenuActivity.this,ManageUserActivity.class);
							startActivityForResult(intent, REQUEST_MENU_LOGIN);
							overridePendingTransition(R.anim.appear_from_left, 0);
						}
					}
					else if (v.getId() == R.id.menuSlideImg3)
					{
						if(defaultUno > 0){
							Intent intent = new Intent(BaseMenuActivity.this,TroubleListActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						} else {
							Toast.makeText(BaseMenuActivity.this,R.string.strMsg0,Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(BaseMenuActivity.this,ManageUserActivity.class);
							startActivityForResult(intent, REQUEST_MENU_LOGIN);
							overridePendingTransition(R.anim.appear_from_left, 0);
						}
					}
					else if (v.getId() == R.id.menuSlideImg4)
					{
						Intent intent = new Intent(BaseMenuActivity.this,WebViewActivity.class);
						intent.putExtra("url", UTILS.WEB_URL_RECOMM);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
					else if (v.getId() == R.id.menuSlideImg5)
					{

						Intent intent = new Intent(BaseMenuActivity.this,WebViewActivity.class);
						intent.putExtra("url", "smartskin0.html");
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
					else if (v.getId() == R.id.menuSlideImg6)
					{
						Intent intent = new Intent(BaseMenuActivity.this,WebViewActivity.class);
						intent.putExtra("url", UTILS.WEB_URL_HOTISUE);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
					else if (v.getId() == R.id.menuSlideImg7)
					{
						Intent intent = new Intent(BaseMenuActivity.this,WebViewActivity.class);
						intent.putExtra("url", "main.html");
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			}
			return true;
		}
	};

	/**
	 * Empty hook. Subclasses override it to show the default user on the menu board.
	 */
	public void changeUserMenuBoard(UserInfo userInfo){}

	/**
	 * 사용자 사진 로드
	 * @param bFix true면 사진이 없을 때 디폴트 사진을 내주지 않음
	 */
	public Bitmap loadUserPhoto (long uno, boolean bFix){

		// For example, uno 5 gives "user_5.jpg" under the home directory. With bFix true, a
		// missing photo returns null instead of the default picture.
		Bitmap bitmap = UTILS.loadImageFromStorage(String.format("%s%s",
				UTILS.getHomeDirPath(), "user_" + uno + ".jpg"));
		if (!bFix && bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.user_pic_01);
		}
		return bitmap;
	}

	public void showLoginState() // 로그인 / 로그아웃을 보여주는 메뉴
	{
		TextView txtMenuLogin = (TextView) findViewById(R.id.txtMenuLogin);
		// Logged in means mUno > 0. Logout sets it to 0.
		if (mUno > 0) {
			txtMenuLogin.setText(R.string.strLogout);
		}
		else {
			txtMenuLogin.setText(R.string.strLogin);
		}
	}

	/**
	 * 메인 레이아웃을 폭의 90%만큼 밀어내거나 되돌리는 애니메이션 시작.
	 * 최종 위치는 onAnimationEnd에서 layoutApp으로 적용한다.
	 */
	public void slideStart() {
		// The menu size is 90% of the measured width. For width 720 it is 648, so sliding out
		// translates by +648 and stores bounds (648, 0, 1368, h), and sliding in translates by
		// -648 and stores (0, 0, 720, h). menuOut flips only in onAnimationEnd, so a call during
		// the 500 ms animation still sees the old state.
		int nStartX = 0;
		int nStartY = 0;
		int nEndX;
		int nEndY;
		Animation anim;
		int w = mLayoutMain.getMeasuredWidth();
		int h = mLayoutMain.getMeasuredHeight();
		// Set up an animation for the sliding menu
		int mMenuSize = (int) (mLayoutMain.getMeasuredWidth() * 0.9);
		// Check to see if the menu is already out
		if (menuOut == false) { // If not, then slide it out
			nEndX = mMenuSize;
			nEndY = 0;
			anim = new TranslateAnimation(0, nEndX, 0, 0);
			// Shown before the animation so the menu is revealed as the main layout moves.
			mLayoutOther.setVisibility(View.VISIBLE);
			animParams.init(nStartX + nEndX, nStartY + nEndY, nEndX + w, nEndY
					+ h);
		}
		else { // If it is out, then slide it in
			nEndX = -mMenuSize;
			nEndY = 0;
			anim = new TranslateAnimation(0, nEndX, 0, 0);
			animParams.init(nStartX + 0, nStartY + 0, w, h);
		}
		anim.setDuration(500);
		// Add an event listener for the animation (we only care about the end
		// of the animation)
		anim.setAnimationListener(this); // The event listener is in this class
											// (see below)
		anim.setFillAfter(true);

		mLayoutMain.startAnimation(anim);
	}

	/**
	 * Moves the view to the bounds stored by slideStart.
	 */
	void layoutApp(boolean bMenuOut) {
		System.out.println("layout [" + animParams.left + "," + animParams.top
				+ "," + animParams.right + "," + animParams.bottom + "]");
		mLayoutMain.layout(animParams.left, animParams.top, animParams.right,
				animParams.bottom);
		mLayoutMain.clearAnimation(); // If we don't do this, then the animation
										// is redone
	}

	// Event listener for the animation
	@Override
	public void onAnimationEnd(Animation animation) {
		System.out.println("onAnimationEnd");
		// The state is toggled here, after the animation, not when it starts.
		menuOut = !menuOut;
		if (menuOut == false) {
			mLayoutOther.setVisibility(LinearLayout.INVISIBLE);
			mLayoutMask.setVisibility(LinearLayout.INVISIBLE);
		}
		else
		{
			mLayoutMask.setVisibility(LinearLayout.VISIBLE);
		}
		layoutApp(menuOut);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ManageUserActivity also uses REQUEST_MENU_LOGIN, so its OK result reloads the user
		// numbers too. ACTIVITY_FINISH_CODE closes this screen.
		if (resultCode == RESULT_OK && requestCode == REQUEST_MENU_LOGIN) {// 이 경우는 로그인 되는
																		// 경우

			getUno(); // 로그인이 되면 UNO를 다시 불러야
			showLoginState(); // 다시 표시할 부분 (로그인/아웃 버튼 상태)
			goOriginalScreen(); // 원래화면으로 돌아가기
		}
		else						if (resultCode == UTILS.ACTIVITY_FINISH_CODE) {
										finish();
										overridePendingTransition(0, 0);
								}
	}

	/**
	 * Snaps the menu shut with no animation and resets menuOut, bypassing onAnimationEnd.
	 */
	private void goOriginalScreen() {
		menuOut = false;
		mLayoutOther.setVisibility(LinearLayout.INVISIBLE);
		mLayoutMask.setVisibility(LinearLayout.INVISIBLE);

		int w = mLayoutMain.getMeasuredWidth();
		int h = mLayoutMain.getMeasuredHeight();

		mLayoutMain.layout(0, 0, w, h);
	}

	@Override
	public void onBackPressed() {
        // Back only closes an open menu. Otherwise the press is ignored, because super is never
        // called.
        if (menuOut) {
            slideStart();
        }
	}

	/**
	 * Final layout bounds that slideStart computes and layoutApp applies.
	 */
	static class AnimParams {
		int left;
		int top;
		int right;
		int bottom;

		void init(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
