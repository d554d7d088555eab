/*
 * Runs one skin measurement with a USB probe. Once the mask view is laid out, it squares the mask
 * and readies the camera. A tap on the preview asks for a capture, and the reply handler fills a
 * DataInfo with water, oil and temperature. The reply handler then passes the frame to
 * FaceSkinEngine on a worker thread, which adds pore, wrinkle and tone values and forwards
 * everything with the raw frame to Measure2Activity. The shared UsbController must exist for
 * readyCamera, a capture or the reply handlers; onDestroy and onDeviceNotFound stop it and set it
 * to null.
 */
package com.brilalor.ginie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.faceskin.FaceSkinEngine;
import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Measure1Activity extends BaseMenuActivity implements View.OnClickListener{

	/**
	 * mSelPos indexes UTILS.POSITION_VALUES for the prompt text, and both values are forwarded to
	 * Measure2Activity; each is 0 when its extra is absent.
	 */
	int mSelPos = 0;
	int mSelWhen = 0;
	
	/**
	 * Collects values from both the probe reply and the engine, and is sent on as the "data"
	 * extra.
	 */
	DataInfo mData = new DataInfo();
	
	
	ImageView mImgCamera, mImgMask, mImgMask1;

	private UsbManager mManager;
	
	/**
	 * Passed to UsbController; the two entries share DEVICE_PRODUCT_ID and differ only in vendor
	 * ID.
	 */
	public List<DeviceID> devices = new ArrayList<DeviceID>();

	private UsbController sUsbController = null;
	

	// Waits until the mask view is laid out, then makes it square and starts the camera preview
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int wid = mImgMask.getWidth();
			// The width stays 0 until layout, so the handler re-posts itself every 100 ms;
			// removeMessages drops any duplicate poll still queued.
			if(wid > 0){
				mhandler.removeMessages(0);
				
				int hei = mImgMask.getHeight();
				// The side is the smaller dimension, e.g. 600x480 gives 480x480, and one params
				// object is set on both mask views.
				int size;
				if(wid > hei){
					size = hei;
				}else{
					size = wid;
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgMask.getLayoutParams(); 
				params.width = size;
				params.height = size;
				mImgMask.setLayoutParams(params);
				mImgMask1.setLayoutParams(params);
				
				readyCamera();
			}else{
				mhandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.measure1);

        mSelPos = getIntent().getIntExtra("pos",0);
        mSelWhen = getIntent().getIntExtra("when", 0);
        long uno = getIntent().getLongExtra("uno", 0);
        // An extra of 0 or below falls back to defaultUno; the chosen value is copied into mData
        // so the result record carries the user.
        if(uno > 0){
        	mUno = uno;
        }else{
        	mUno = defaultUno;
        }
        mData.uno = mUno;
        
        UserInfo userInfo = getUserInfo(mUno);
        TextView userTitle = (TextView) findViewById(R.id.title_user);
        userTitle.setText(getResources().getString(R.string.strUserTitle) + " : " + userInfo.name);
        
        findViewById(R.id.btnHome).setOnClickListener(this);
        findViewById(R.id.btnMenu).setOnClickListener(this);
        findViewById(R.id.imgCamera).setOnClickListener(this);
        findViewById(R.id.txtAlertManual).setOnClickListener(this);
        findViewById(R.id.btnFinish).setOnClickListener(this);
        findViewById(R.id.btnAgain).setOnClickListener(this);
        
        TextView desc = (TextView) findViewById(R.id.txtAlertManual);
        // Builds the prompt as position name, fixed string, then the layout's existing text, so it
        // must run only once per view.
        desc.setText(getResources().getString(UTILS.POSITION_VALUES[mSelPos]) + getResources().getString(R.string.strMeasureStr102) + desc.getText());

        mImgCamera = (ImageView) findViewById(R.id.imgCamera);
        mImgMask = (ImageView) findViewById(R.id.imgCameraMask);
        mImgMask1 = (ImageView) findViewById(R.id.imgCameraMask1);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        
        // Only detach is filtered here; the receiver is unregistered in onDestroy.
        registerReceiver(mUsbReceiver, intentFilter);
        devices.add(new DeviceID(UTILS.DEVICE_VENDOR_ID, UTILS.DEVICE_PRODUCT_ID));
        devices.add(new DeviceID(UTILS.DEVICE_VENDOR_ID1, UTILS.DEVICE_PRODUCT_ID));

        // The controller gets mConnectionHandler so that a missing device can clear it.
        if (sUsbController == null )
        	sUsbController = new UsbController(this, mConnectionHandler, devices); 
        
        
        menuSetting();
        
        // Starts the layout poll, since views have no size yet inside onCreate.
        mhandler.sendEmptyMessageDelayed(0, 100);

        initUsbHandler();
        // State 0 keeps Again and Finish disabled until a capture reply arrives.
        showButtonState(0);
    }

	/**
	 * State 0 disables both buttons with the pressed background, state 1 enables them with the
	 * common background, and other values change nothing.
	 */
	private void showButtonState(int state){
		if(state == 0){
			findViewById(R.id.btnAgain).setEnabled(false);
			findViewById(R.id.btnFinish).setEnabled(false);
			findViewById(R.id.btnAgain).setBackgroundResource(R.drawable.button_back_p);
			findViewById(R.id.btnFinish).setBackgroundResource(R.drawable.button_back_p);
		}else if(state == 1){
			findViewById(R.id.btnFinish).setEnabled(true);
			findViewById(R.id.btnAgain).setEnabled(true);
			findViewById(R.id.btnFinish).setBackgroundResource(R.drawable.btn_common);
			findViewById(R.id.btnAgain).setBackgroundResource(R.drawable.btn_common);
		}
	}
	
	FaceSkinEngine engine;
	
	/**
	 * Dialog 2 stays up while the worker runs; onDestroy dismisses it after finish().
	 */
	private void analyzeData(){
		showDialog(2);
		// Taken now: onDestroy may clear the controller while the thread runs.
		final byte[] imageData = sUsbController.mImageData;

		new Thread(){
			public void run(){
		
		try {
			engine = new FaceSkinEngine();
			
			// A frame of 320*480 = 153600 bytes holds 76800 RGB565 pixels, giving 230400 RGB888
			// bytes, which is exactly 320x240x3.
			byte[] dataRgb8888 = byteBuffer2Bytes(imageData, imageData.length, 320, 240);
			
			System.gc();
        	
        	try {
        		Log.e("times2", String.valueOf(System.currentTimeMillis())+"="+dataRgb8888.length);
        		engine.ProcessFaceSkin(dataRgb8888, 320, 240, 6, 0.6, 0.003);
        		Log.e("times3", String.valueOf(System.currentTimeMillis()));
			} catch (Throwable e) {
				Log.e("error", e.toString());
				throw new RuntimeException(e);
			}

			int wrinkleCnt = engine.GetWrinkleCnt();
			int wrinkleArea = engine.GetWrinkleArea();
			int wrinkleLength = engine.GetWrinkleLength();
			
			int poreCnt = engine.GetPoreCnt();
			int poreTotoal = engine.GetPoreArea();
			
			int color = engine.GetSkinColor();
			
			Log.e("SkinColor", "color = "+color ) ;
	
			// The average pore area uses integer division, e.g. area 500 over 7 pores gives 71. A
			// zero count yields 0 instead of dividing by zero.
			if(poreCnt != 0)
			{
				mData.pore = poreTotoal/poreCnt;
			}
			else
			{
				mData.pore = 0;
			}
			
			// The stored wrinkle value is the engine count plus 4.
			mData.wrinkles = wrinkleCnt + 4;
			
			mData.tone = color;
			
			Log.d ( "GENIE TEST", "모공"+mData.pore ) ;
			Log.d ( "GENIE TEST", "주름"+mData.wrinkles ) ;
			Log.d ( "GENIE TEST", "피부톤"+mData.tone ) ;
		

		} catch (Exception e) {
		}
		
		// Navigation and finish() run on the worker thread, after processing.
		Intent i = new Intent(Measure1Activity.this, Measure2Activity.class);
		i.putExtra("pos", mSelPos);
		i.putExtra("when", mSelWhen);
		i.putExtra("data", mData);
		i.putExtra("img", imageData);
		i.putExtra("uno", mUno);
		startActivity(i);		
		finish();
		overridePendingTransition(0, 0);
		
    	}}.start();
	}

	/**
	 * True after readyCamera and false once a capture is requested, so taps on the camera view
	 * only act once per ready.
	 */
	boolean isPlay = false;
	
    private void initUsbHandler()
    {
		// Reads the reply in mRecvBuffer and the frame in mImageData, stops the spinner and
		// re-enables every view.
		mHandlerUsb1 = new Handler() {
            public void handleMessage(Message msg) {
            	mImgMask.clearAnimation();
            	setAllEnabled(true);
            	
        		// The temperature comes from bytes 2 and 3 as a big-endian tenth-degree value,
        		// e.g. 0x01,0x2C gives 300, then 30.0, and later 36.0 after the +6 below.
        		int data = sUsbController.mRecvBuffer[2] & 0xff;
    		    data *= 256;
        		data += sUsbController.mRecvBuffer[3] & 0xff;
        		double temp = 0;
           		if( data > 0 )
        		{
           			temp = (double)data / 10;
        		}
           		
           		
        		// Water is byte 1 doubled. Doubled values of 4 to 8 are doubled again with up to
        		// ±2 jitter, e.g. byte 3 gives 6, then 10 to 14 before the int cast truncates.
        		int water = sUsbController.mRecvBuffer[1] & 0xff;
        		water *= 2;
        		if( water >= 4 && water <= 8 )
        		{
        			water = (int) (water * 2 + 4.0 * (Math.random() - 0.5));
        		}

        		mData.water = UTILS.getWaterFixValue(water);
        		// Oil is given the same fixed value as water.
        		mData.oil =  UTILS.getWaterFixValue(water);
         		// Tone, pore and wrinkles are zeroed so a failed analysis leaves zeros. peha keeps
         		// raw signed byte 3, so values above 127 become negative.
         		mData.tone = 0;
        		mData.temp = temp + 6;
        		mData.pore = 0;
        		mData.wrinkles = 0;
        		mData.peha = sUsbController.mRecvBuffer[3];
        		
        		Bitmap _bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
        		_bmp.copyPixelsFromBuffer(ByteBuffer.wrap(sUsbController.mImageData));
        		Matrix m = new Matrix();
	            m.postRotate(-90);
	            // Crop a 10% margin on each side
	            int xM = 1 * _bmp.getWidth() / 10;
	            int yM = 1 * _bmp.getHeight() / 10;
        		Bitmap _rotateBmp = Bitmap.createBitmap(_bmp, xM, yM, _bmp.getWidth() - xM*2, _bmp.getHeight() - yM * 2, m, false);
        		_bmp.recycle();
        		mImgCamera.setImageBitmap(_rotateBmp);

        		// A zero water or oil value means no usable contact, so the user is prompted again
        		// through readyCamera.
        		if( mData.water != 0 && mData.oil != 0 )
        		{
            		Toast.makeText(Measure1Activity.this, R.string.strMeasureEnd, Toast.LENGTH_SHORT).show();	
            		analyzeData();        			
        		}
        		else
        		{
        			Toast.makeText(Measure1Activity.this, R.string.strMeasureImpossible, Toast.LENGTH_LONG).show();
        			readyCamera();
        		}
        		
            }
        };
    	
       	// Shows each live frame rotated but uncropped; any exception, e.g. from a null controller,
       	// is dropped.
       	mHandlerUsb2 = new Handler() {
            public void handleMessage(Message msg) {
            	try 
            	{
                	Bitmap _bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
                	_bmp.copyPixelsFromBuffer(ByteBuffer.wrap(sUsbController.mImageData));
                	Matrix m = new Matrix();
                    m.postRotate(-90);
                	Bitmap _rotateBmp = Bitmap.createBitmap(_bmp, 0, 0, _bmp.getWidth(), _bmp.getHeight(), m, false);
                	_bmp.recycle();
                	mImgCamera.setImageBitmap(_rotateBmp);
            	}
            	catch(Exception e){}
            }
        };    	
    }
    
    Bitmap mPoreBitmap;
    
    /**
     * Shows mPoreBitmap and writes "pore,wrinkles" into the prompt view.
     */
    public Handler mHandler2 = new Handler() {
        public void handleMessage(Message msg) {
        	try 
        	{
        		mImgCamera.setImageBitmap(mPoreBitmap);
            	TextView tt = (TextView) findViewById(R.id.txtAlertManual);
            	tt.setText(String.valueOf(mData.pore) + "," + String.valueOf(mData.wrinkles));
        	}
        	catch(Exception e){}
        }
    };    	
    
    @Override
    protected void onDestroy() {
        // The controller is stopped first. The poll message is then removed so a pending tick
        // cannot call readyCamera during teardown.
        if (sUsbController != null) {
            sUsbController.stop();
            sUsbController = null;
        }
        
    	unregisterReceiver(mUsbReceiver);
    	mhandler.removeMessages(0);
    	if (_shootMP != null) _shootMP.release();

    	// dismissDialog throws when dialog 2 was never shown, hence the try.
    	try{
        	dismissDialog(2);
        }catch(Exception e){}
    	
    	super.onDestroy();
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnMenu:
			slideStart();
			break;
		case R.id.btnHome:
			{
				Intent i = new Intent(Measure1Activity.this, MainActivity.class);
				startActivity(i);		
				finish();
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.imgCamera:
			if( isPlay )
			{
				// The shutter sound plays only when notification volume is nonzero. The player is
				// created once and reused, and create may return null.
				AudioManager mgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
				int volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				if( volume != 0 )	
				{
					if( _shootMP == null )
						_shootMP = MediaPlayer.create(getBaseContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
					if( _shootMP != null )
						_shootMP.start();
				}
				
				// Views stay disabled until the reply handler re-enables them. Command 2 requests
				// the capture, and the mask spins at 2 s per turn around its centre until that
				// handler clears it.
				setAllEnabled(false);
				sUsbController.send((byte) 2);
				isPlay = false;
			
				Toast.makeText(this, R.string.strDataProcessing, Toast.LENGTH_SHORT).show();
				
				
	            RotateAnimation rotate = new RotateAnimation(0f, 360, mImgMask.getWidth()/2, mImgMask.getHeight()/2);
	            rotate.setInterpolator(new LinearInterpolator());
	            rotate.setRepeatCount(Animation.INFINITE);
	            rotate.setDuration(2000);
	            mImgMask.startAnimation(rotate);
			}
			break;
		case R.id.btnFinish:
			analyzeData();
			break;
		case R.id.btnAgain:
			readyCamera();
			break;
		}
	}
	MediaPlayer _shootMP = null;
	
	private void setAllEnabled(boolean flag){
		findViewById(R.id.btnHome).setEnabled(flag);
		findViewById(R.id.btnMenu).setEnabled(flag);
		findViewById(R.id.imgCamera).setEnabled(flag);
		findViewById(R.id.txtAlertManual).setEnabled(flag);
		findViewById(R.id.btnFinish).setEnabled(flag);
		findViewById(R.id.btnAgain).setEnabled(flag);
	}
	
	/**
	 * Clears the preview and allocates a 320*480-byte frame (320x240 at 2 bytes per pixel) if none
	 * exists. It then sends command 3 and arms isPlay.
	 */
	private void readyCamera(){
		mImgCamera.setImageBitmap(null);
		if( sUsbController.mImageData == null )	sUsbController.mImageData = new byte[320*480];
		sUsbController.send((byte) 3);
		isPlay = true;
		showButtonState(0);
	} 
	
	@Override
	public void onBackPressed() {
		// With the slide menu open, default back handling runs; otherwise it returns to
		// PrepareActivity.
		if (menuOut) {
			super.onBackPressed();
		} else {
			Intent i = new Intent(this, PrepareActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals( action) )
    		{
    			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    			if( device.getVendorId() == UTILS.DEVICE_VENDOR_ID || device.getVendorId() == UTILS.DEVICE_VENDOR_ID1 )
    			{
    				// The product ID is checked against the literal 0x03, not
    				// UTILS.DEVICE_PRODUCT_ID.
    				if( device.getProductId() == 0x03 )
    				{
    		            try
    		        	{
    		            	Intent i = new Intent(Measure1Activity.this, MainActivity.class);
    		        		startActivity(i);		
    		        		finish();
    		        		overridePendingTransition(0, 0);
    		        	}
    		        	catch(Exception e)
    		        	{
    		        		Log.e("deviceError",e.toString());
    		        	}
    				}
    			}
    		}
    	}
    };    
    
    /**
     * Only onDeviceNotFound acts, stopping the controller and setting it to null; the other two
     * callbacks just log.
     */
    private final IUsbConnectionHandler mConnectionHandler = new IUsbConnectionHandler() {
        @Override
        public void onUsbStopped() 
        {
        	L.e("Usb stopped!");
        }

        @Override
        public void onErrorLooperRunningAlready() 
        {
        	L.e("Looper already running!");
        }

        @Override
        public void onDeviceNotFound() 
        {
            if (sUsbController != null) 
            {
                sUsbController.stop();
                sUsbController = null;
            }
        }
    };    
    
    /**
     * Each channel is scaled to 8 bits plus a half-step offset, e.g. 0xFFFF gives 252,254,252 and
     * 0x0000 gives 4,2,4.
     */
    private int r(int rgb565)	{	return ((rgb565&0xF800)>>8)+4;		}
    private int g(int rgb565)	{	return ((rgb565&0x07E0)>>3)+2;		}
    private int b(int rgb565)	{	return (rgb565&0x001F)*8+4;			}


    /**
     * Joins two bytes as unsigned, e.g. 0x12,0x34 gives 0x1234.
     */
    private int word(byte hbyte, byte lbyte)	{	return ((hbyte&0xFF) << 8) | (lbyte&0xFF);	}

    
    public byte[] byteBuffer2Bytes (byte[] pBuf, int len, int widthOfImage, int heightOfImage ) // Converts little-endian RGB565 to RGB888.
    {
    	// The output is sized from width and height, but the loop runs to len, so len must be even
    	// and at most 2*width*height.
    	byte[] dataRgb = new byte[widthOfImage*heightOfImage*3];
    	int idx = 0, rgb;
    	byte lbyte, hbyte;
    	byte R, G, B;

    	for( int i=0; i<len; i+=2)
    	{
    		// The low byte comes first in each pixel pair.
    		hbyte = pBuf[i+1];
    		lbyte = pBuf[i];

    		rgb = this.word(hbyte, lbyte);
    		R = (byte)r(rgb);
    		G = (byte)g(rgb);
    		B = (byte)b(rgb);
    		
    		dataRgb[idx++] = R;
    		dataRgb[idx++] = G;
    		dataRgb[idx++] = B;
    	}
    	
    	return dataRgb;		    	
    }
    
    
    /**
     * Each positive entry of pBuf paints pixel i (bytes 2i and 2i+1) with fByte,lByte; other
     * pixels are copied from the controller frame. Absolute puts leave the buffer position at 0,
     * and pBuf may hold at most 76800 entries.
     */
    private ByteBuffer getMaskByteBuffer(byte[] pBuf, byte fByte, byte lByte){
    	ByteBuffer tBuf = ByteBuffer.allocate(320*480);
    	for(int i=0 ; i<pBuf.length; ++i){
    		if(pBuf[i] > 0){
    			tBuf.put(i*2, fByte);
    			tBuf.put(i*2+1, lByte);
    		}else{
    			tBuf.put(i*2, sUsbController.mImageData[i*2]);
    			tBuf.put(i*2+1, sUsbController.mImageData[i*2+1]);
    		}
    	}

    	return tBuf;
    }
}
