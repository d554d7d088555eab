/*
 * Shows a face image with seven tappable measuring points grouped into five positions, plus a
 * before/after makeup choice, and starts Measure1Activity with the chosen "pos", "when" and "uno".
 * Views are looked up and wired in onCreate, and both choices start at 0. A handler then polls
 * every 50 ms until the face layout has a size, and only then does loadScreen scale the layout and
 * place the point images. A receiver registered in onCreate, and unregistered in onDestroy,
 * returns to MainActivity when a USB device matching the UTILS vendor and product IDs is detached.
 * Home, back with the menu closed, and the measure button all finish this activity as they start
 * the next one.
 */
package com.brilalor.ginie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

public class PrepareActivity extends BaseMenuActivity implements View.OnClickListener {

	/**
	 * Top-left coordinates of each point in the unscaled women_face drawable, index-aligned with
	 * IMG_RESID; loadScreen walks IMG_RESID.length entries, so both arrays must keep the same
	 * length.
	 */
	int[][] IMG_POINT={ // 측정포인트의 위치 
			{384,324},{131,499},{635,499},{209,680},{543,680},{384,544},{384,973}	
	};
	/**
	 * Seven point images but only five toggles: setClickPos and onClick pair images 2 with 3 and 4
	 * with 5 into one position each.
	 */
	int[] IMG_RESID={
		R.id.imgPos1, R.id.imgPos2, R.id.imgPos3, R.id.imgPos4, R.id.imgPos5, R.id.imgPos6, R.id.imgPos7
	};
	
	// UI 뷰
	ImageView mImgPos1;
	ImageView mImgPos2;
	ImageView mImgPos3;
	ImageView mImgPos4;
	ImageView mImgPos5;
	ImageView mImgPos6;
	ImageView mImgPos7;
	ToggleButton mChkPos1;
	ToggleButton mChkPos2;
	ToggleButton mChkPos3;
	ToggleButton mChkPos4;
	ToggleButton mChkPos5;
	CheckBox mChkMakeupBefore;
	CheckBox mChkMakeupAfter;

	// 현재의 선택값
	int mWhenNo=-1;
	/**
	 * Both stay -1 only until onCreate calls setClickPos(0) and setClickWhen(0); the measure
	 * button sends them as the "pos" and "when" extras.
	 */
	int mSelectNo=-1;

	public double SCREEN_HEIGHT;
	public double SCREEN_WIDHT;
	public int PADDING_SIZE;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prepare);

		long uno = getIntent().getLongExtra("uno",0);
		// A missing or non-positive "uno" extra falls back to defaultUno.
		if(uno>0) {
        	mUno = uno;
        }
        else {
        	mUno = defaultUno;
        }

		UserInfo userInfo=getUserInfo(mUno);
        TextView userTitle = (TextView) findViewById(R.id.title_user);
        userTitle.setText(getResources().getString(R.string.strUserTitle) + " : " + userInfo.name);

        mImgPos1=(ImageView)findViewById(R.id.imgPos1);
        mImgPos2=(ImageView)findViewById(R.id.imgPos2);
        mImgPos3=(ImageView)findViewById(R.id.imgPos3);
        mImgPos4=(ImageView)findViewById(R.id.imgPos4);
        mImgPos5=(ImageView)findViewById(R.id.imgPos5);
        mImgPos6=(ImageView)findViewById(R.id.imgPos6);
        mImgPos7=(ImageView)findViewById(R.id.imgPos7);
        mChkPos1=(ToggleButton)findViewById(R.id.chkPos1);
        mChkPos2=(ToggleButton)findViewById(R.id.chkPos2);
        mChkPos3=(ToggleButton)findViewById(R.id.chkPos3);
        mChkPos4=(ToggleButton)findViewById(R.id.chkPos4);
        mChkPos5=(ToggleButton)findViewById(R.id.chkPos5);
        
        // 화장 전, 후 선택 영역은 숨김
        findViewById(R.id.makeupBlock).setVisibility(View.GONE);

        // Although their block is hidden, these boxes are still found and listened to. With the
        // block gone, mWhenNo normally stays at the 0 set below.
        mChkMakeupBefore=(CheckBox)findViewById(R.id.chkMakeupBefore);
        mChkMakeupAfter=(CheckBox)findViewById(R.id.chkMakeupAfter);
        
        mImgPos1.setOnClickListener(this);
        mImgPos2.setOnClickListener(this);
        mImgPos3.setOnClickListener(this);
        mImgPos4.setOnClickListener(this);
        mImgPos5.setOnClickListener(this);
        mImgPos6.setOnClickListener(this);
        mImgPos7.setOnClickListener(this);
        mChkPos1.setOnClickListener(this);
        mChkPos2.setOnClickListener(this);
        mChkPos3.setOnClickListener(this);
        mChkPos4.setOnClickListener(this);
        mChkPos5.setOnClickListener(this);
        mChkMakeupBefore.setOnClickListener(this);
        mChkMakeupAfter.setOnClickListener(this);
        findViewById(R.id.btnMenu).setOnClickListener(this);
    	findViewById(R.id.btnHome).setOnClickListener(this);
    	findViewById(R.id.imgMeasure).setOnClickListener(this);

    	// Must come after every view above is assigned, since both methods write to those fields.
    	setClickPos(0);
		setClickWhen(0);

		// The face layout has no size yet in onCreate, so positioning is deferred to the polling
		// handler.
		mHandler.sendEmptyMessageDelayed(0, 50);
		
		// USB Manager BroadcastReceiver Setting
		IntentFilter filter = new IntentFilter();
		// Only detach events are delivered; the receiver still checks the action and the device
		// IDs before leaving the screen.
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		
		// 슬라이드메뉴 세팅
        menuSetting();
	}

	/**
	 * 입력단위의 전 /후
	 * @param when
	 */
	private void setClickWhen(int when) {
		// The value is stored even when it is neither 0 nor 1, in which case both checkboxes keep
		// their state.
		mWhenNo = when;
		if(when==0) {
			mChkMakeupBefore.setChecked(true);
			mChkMakeupAfter.setChecked(false);
		}
		else
		if(when==1) {
			mChkMakeupBefore.setChecked(false);
			mChkMakeupAfter.setChecked(true);
		}
	}

	/**
	 * 입력단위의 분석단위
	 * @param pos
	 */
	private void setClickPos(int pos) {
		// Every image is re-enabled and every toggle cleared first, so only the new group ends up
		// disabled and checked. A pos outside 0..4 is stored but leaves everything enabled and
		// unchecked.
		mSelectNo = pos;
		mImgPos1.setEnabled(true);
		mImgPos2.setEnabled(true);
		mImgPos3.setEnabled(true);
		mImgPos4.setEnabled(true);
		mImgPos5.setEnabled(true);
		mImgPos6.setEnabled(true);
		mImgPos7.setEnabled(true);
		mChkPos1.setChecked(false);
		mChkPos2.setChecked(false);
		mChkPos3.setChecked(false);
		mChkPos4.setChecked(false);
		mChkPos5.setChecked(false);
		if(pos==0) {
			mImgPos1.setEnabled(false);
			mChkPos1.setChecked(true);
		}
		else
		if(pos==1) {
			mImgPos2.setEnabled(false);
			mImgPos3.setEnabled(false);
			mChkPos2.setChecked(true);
		}
		else
		if(pos==2) {
			mImgPos4.setEnabled(false);
			mImgPos5.setEnabled(false);
			mChkPos3.setChecked(true);
		}
		else
		if(pos==3) {
			mImgPos6.setEnabled(false);
			mChkPos4.setChecked(true);
		}
		else
		if(pos==4) {
			mImgPos7.setEnabled(false);
			mChkPos5.setChecked(true);
		}
	}

	private void loadScreen() {
		// 화면전체크기 계산
		RelativeLayout layoutFace=(RelativeLayout)findViewById(R.id.layoutFace);
		// Valid only after layout, which is why loadScreen is called only from the handler once
		// the width is above 0.
		int faceWid=layoutFace.getWidth();
		int faceHei=layoutFace.getHeight();
		
		BitmapFactory.Options optnsSizeOnly = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap.
        optnsSizeOnly.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.drawable.women_face, optnsSizeOnly);
        
        int imgWid=optnsSizeOnly.outWidth; 
        int imgHei=optnsSizeOnly.outHeight;
        
        double widRule = (double)faceWid/(double)imgWid;
        double heiRule = (double)faceHei/(double)imgHei;
        
        double rule=0;
        // Takes the smaller ratio so the image fits inside the layout with its aspect kept. A
        // 720x1000 layout with a 768x1100 image gives 0.9375 and 0.909, so rule is 0.909 and the
        // layout becomes 698x1000.
        if(widRule>heiRule){
        	rule=heiRule;
        }else{
        	rule=widRule;
        }

        double realWid=imgWid*rule;
        double realHei=imgHei*rule;

        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)layoutFace.getLayoutParams();
		
		layoutParams.width=(int) realWid;
		layoutParams.height=(int) realHei;
		
		layoutFace.setLayoutParams(layoutParams);
		
		optnsSizeOnly = new BitmapFactory.Options();
        optnsSizeOnly.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.drawable.point_on, optnsSizeOnly);
        
        // The marker size uses the same rule as the face, so markers keep their size relative to
        // the image; the square is based on the marker's width alone.
        imgWid=(int)(optnsSizeOnly.outWidth*rule); 
        
        for(int i=0;i<IMG_RESID.length;i++) {
        	ImageView imgView=(ImageView)findViewById(IMG_RESID[i]);
        	RelativeLayout.LayoutParams subParams=(RelativeLayout.LayoutParams)imgView.getLayoutParams();
        	subParams.width=imgWid;
        	subParams.height=imgWid;
        	
        	// Scaling the drawable coordinates by rule keeps each point on the same facial spot;
        	// at rule 0.5, {384,324} becomes a margin of (192,162).
        	subParams.leftMargin=(int)(IMG_POINT[i][0]*rule);
        	subParams.topMargin=(int)(IMG_POINT[i][1]*rule);
        	
        	imgView.setLayoutParams(subParams);
        }	

	}

	// Waits until the face layout has a size, then positions the points
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			RelativeLayout layoutFace=(RelativeLayout)findViewById(R.id.layoutFace);
			if(layoutFace.getWidth()>0) {
				// No message is reposted on this branch, so the polling stops after the single
				// call to loadScreen.
				loadScreen();
			}else
			{
				mHandler.sendEmptyMessageDelayed(0, 50);
			}
		}
	};
	
	@Override
	public void onClick(View arg0) {
		Intent intent;
		switch( arg0.getId() ){
		case R.id.btnMenu:
			slideStart();
			break;		
		case R.id.btnHome:
			intent=new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);
			break;
		case R.id.imgPos1:
		case R.id.chkPos1:
			setClickPos(0);
			break;
		case R.id.imgPos2:
		case R.id.imgPos3:
		case R.id.chkPos2:
			setClickPos(1);
			break;
		case R.id.imgPos4:
		case R.id.imgPos5:
		case R.id.chkPos3:
			setClickPos(2);
			break;
		case R.id.imgPos6:
		case R.id.chkPos4:
			setClickPos(3);
			break;
		case R.id.imgPos7:
		case R.id.chkPos5:
			setClickPos(4);
			break;
		case R.id.chkMakeupBefore:
			setClickWhen(0);
			break;
		case R.id.chkMakeupAfter:
			setClickWhen(1);
			break;
		case R.id.imgMeasure:
			intent=new Intent(this,Measure1Activity.class);
			// The receiving activity gets the group index 0..4 rather than a point index.
			intent.putExtra("pos", mSelectNo);
			intent.putExtra("when", mWhenNo);
			intent.putExtra("uno", mUno);
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// With the slide menu open, back goes to the superclass handling; otherwise it leaves for
		// MainActivity.
		if (menuOut) {
			super.onBackPressed();
		}
		else {
		    Intent intent=new Intent(this,MainActivity.class);
		    startActivity(intent);
			finish();
			overridePendingTransition(0,0);
		}
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate. Removing the pending message keeps the handler
		// from calling loadScreen after destroy.
		unregisterReceiver(mUsbReceiver);
		
		mHandler.removeMessages(0);
	}
	
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {	        
	        
	        String action = intent.getAction();
	        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            
		        
	            // Either of two vendor IDs is accepted, but the product ID must match; other
	            // detached devices are ignored.
	            if(device.getVendorId()==UTILS.DEVICE_VENDOR_ID || device.getVendorId()==UTILS.DEVICE_VENDOR_ID1) {
	        		if(device.getProductId() == UTILS.DEVICE_PRODUCT_ID) {	        			
	        			try{
			            		
	        	    		Intent intent2=new Intent(PrepareActivity.this,MainActivity.class);
	        	    		startActivity(intent2);
	        				finish();
	        				overridePendingTransition(0,0);
	        			} catch(Exception ex) {
	        				// A failure to start MainActivity or finish is only logged, and the
	        				// screen stays open.
	        				Log.e("deviceError",ex.toString());
	        			}
	        		}
	    		}
	        }
	    }
	};	
}
