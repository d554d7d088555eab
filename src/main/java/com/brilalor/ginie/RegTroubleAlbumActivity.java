/*
 * Captures a photo for a trouble entry from a USB camera and stores it on the device. onCreate
 * registers a detach receiver, builds a UsbController for two vendor/product pairs and starts a
 * layout poll. Once the mask view has a size, the poll squares the mask and calls readyCamera,
 * which starts streaming; each preview message redraws the latest frame. Tapping the image while
 * streaming sends the capture byte and enables the buttons. The finish button then saves the frame
 * and a thumbnail as files and inserts a row keyed by tno. The ImageUpLoading task uploads the
 * frame by HTTP and registers it with a second request. isPlay and the controller's mImageData are
 * shared across these paths.
 */
package com.brilalor.ginie;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalor.ginie.http.Preference;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleAlbumData;
import com.brilalor.ginie.util.UTILS;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RegTroubleAlbumActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * This is the folder on external storage that the upload task uses for its temp.jpg.
	 */
	static String LOCAL_Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gennie";

	EditText mEditComment;
	ImageView mImgCamera;
	ImageView mImgMask;

	String mTno;

	/**
	 * These are the vendor/product pairs handed to the controller; both share the product id and
	 * differ only in vendor id.
	 */
	public List<DeviceID> devices = new ArrayList<>();
	private UsbController sUsbController = null;
	/**
	 * This flag is true while the camera is streaming. It gates the capture tap and the retake
	 * button, and showButtonState sets it together with the button look.
	 */
	boolean isPlay = false;

	/**
	 * The screen closes when the unplugged device has either accepted vendor id and the expected
	 * product id; any other USB device is ignored.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
				UsbDevice device=(UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if((device.getVendorId() == UTILS.DEVICE_VENDOR_ID ||
						device.getVendorId() == UTILS.DEVICE_VENDOR_ID1)&&
						device.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
					try {
						finish();
						overridePendingTransition(0, R.anim.disappear_to_left);
					}catch (Exception e){
						Log.e("deviceError",e.toString());
					}
				}
			}
		}
	};


	/**
	 * This handler polls every 100 ms until the mask view has been laid out with a nonzero width.
	 * It then squares the mask to the shorter side, so 400 by 300 becomes 300 by 300, and only
	 * then starts the camera.
	 */
	private Handler mhandlerWidth = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int wid = mImgMask.getWidth();
			if ( wid > 0 ) {
				// Dropping any poll still queued means the sizing and readyCamera run once for
				// this poll chain.
				mhandlerWidth.removeMessages(0);

				int hei = mImgMask.getHeight();
 				int size = 0;
				if ( wid > hei ) {
 					size = hei;
				} else {
					size = wid;
				}

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mImgMask.getLayoutParams();
				params.width = size;
				params.height = size;
				mImgMask.setLayoutParams(params);

				readyCamera();

			} else {
				mhandlerWidth.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x40000000));
		setContentView(R.layout.reg_troublealbum);

		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.btnFinish).setOnClickListener(this);
		findViewById(R.id.btnAgain).setOnClickListener(this);
		findViewById(R.id.imgCamera).setOnClickListener(this);

		mEditComment = (EditText) findViewById(R.id.editComment);
		mImgCamera = (ImageView) findViewById(R.id.imgCamera);
		mImgMask = (ImageView) findViewById(R.id.imgCameraMask);

		mTno = getIntent().getStringExtra("tno");

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);

		devices.add(new DeviceID(UTILS.DEVICE_VENDOR_ID, UTILS.DEVICE_PRODUCT_ID));
		devices.add(new DeviceID(UTILS.DEVICE_VENDOR_ID1, UTILS.DEVICE_PRODUCT_ID));

		// The controller reports back through mConnectionHandler, so that field must be set before
		// this call.
		if(sUsbController == null) {
			sUsbController = new UsbController(this, mConnectionHandler, devices);
		}
		
		// This starts the layout poll; the camera itself is started from the poll, not from here.
		mhandlerWidth.sendEmptyMessageDelayed(0, 100);

		// The buttons start enabled and isPlay starts false until readyCamera switches to
		// streaming.
		showButtonState(false);

		initUsbHandler();
	}

	private void initUsbHandler(){
		mHandlerUsb1 = null; // 핸들러 사용안함
		// 프리뷰 셋팅
		mHandlerUsb2 = new Handler() {
			// Each message redraws the preview from the controller's latest frame. The bytes are
			// read as a 320 by 240 RGB_565 image, rotated 90 degrees counter-clockwise into 240 by
			// 320 and shown; any exception skips that frame.
			@Override
			public void handleMessage(Message msg) {
				try{
					Bitmap frameBuffer = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
					// copyPixelsFromBuffer needs 320 × 240 × 2 = 153,600 bytes, which is the size
					// readyCamera allocates.
					frameBuffer.copyPixelsFromBuffer(ByteBuffer.wrap(sUsbController.mImageData));

					Matrix m = new Matrix();
					m.postRotate(-90);
					Bitmap _bmp = Bitmap.createBitmap( frameBuffer , 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight(), m, false);

					// Only the unrotated source is recycled; the rotated copy stays alive inside
					// the ImageView.
					frameBuffer.recycle();

					mImgCamera.setImageBitmap(_bmp);

				}catch (Exception e){ }
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors onCreate: the controller is stopped and dropped, the receiver is
		// unregistered, and pending width polls are removed so readyCamera cannot run after
		// destruction.
		if(sUsbController != null){
			sUsbController.stop();
			sUsbController = null;
		}
		unregisterReceiver(mUsbReceiver);
		mhandlerWidth.removeMessages(0);
		super.onDestroy();
	}

	// UsbController callback implementation
	private final IUsbConnectionHandler mConnectionHandler = new IUsbConnectionHandler() {
		@Override
		public void onUsbStopped() {
            L.e( "Usb stopped!");
		}

		@Override
		public void onErrorLooperRunningAlready() {
            L.e( "Looper already running!");
		}

		@Override
		public void onDeviceNotFound() {
			// When no matching device is found, the controller is stopped and the field is
			// cleared, the same as in onDestroy.
			if(sUsbController != null){
				sUsbController.stop();
				sUsbController = null;
			}
		}
	};
	
	/**
	 * This is the server-side file name chosen by the upload task; it is sent as the fn form field
	 * and again as the img query parameter.
	 */
	String mImgFileName = "";

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.imgClose ) {
			finish();
			overridePendingTransition(0, R.anim.disappear_to_left);
		} else if ( v.getId() == R.id.btnFinish) {
			// No frame has come yet, so there is no photo to save.
			if (sUsbController.mImageData == null) return;
			// The local record is keyed by tno. regdate is the current time in milliseconds and
			// also names the image file, as in <millis>.jpg.
			TroubleAlbumData info = new TroubleAlbumData();
			info.idx = 0;
			info.tno = mTno;
			info.comment = mEditComment.getText().toString();
			info.regdate = String.valueOf(System.currentTimeMillis());
			info.imgurl = info.regdate + ".jpg";

			// This is the same conversion as the preview: the last frame is read as 320 by 240
			// RGB_565 and rotated -90 degrees.
			Bitmap frameBuffer = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
			frameBuffer.copyPixelsFromBuffer(ByteBuffer.wrap(sUsbController.mImageData));

			Matrix m = new Matrix();
			m.postRotate(-90);
			Bitmap resizedBitmap = Bitmap.createBitmap(frameBuffer, 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight(), m, false);
			frameBuffer.recycle();

			// The full image is saved first because the thumbnail is read back from that file in
			// the home directory at 100 by 75. The thumbnail is stored under the same name with a
			// trailing underscore.
			UTILS.saveToInternalSorage( resizedBitmap, info.imgurl);

			String dir = UTILS.getHomeDirPath();
			Bitmap thumb = UTILS.loadImageFromStorage(String.format("%s/%s", dir, info.imgurl), 100, 75);
			UTILS.saveToInternalSorage( thumb, info.imgurl+"_");

			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();
			dbAdapter.insertTroubleImgData(info);
			dbAdapter.close();

			Toast.makeText(this, R.string.strSaveSuccess, Toast.LENGTH_SHORT).show();

			// RESULT_OK carries no data, so the caller only learns that a photo was saved.
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, R.anim.disappear_to_left);
		} else if ( v.getId() == R.id.btnAgain) {
			// Retake works only after a capture, when isPlay is false and the buttons are enabled.
			if ( !isPlay ) {
				readyCamera();
			}
		} else if ( v.getId() == R.id.imgCamera) {
			if( isPlay ) {
				// The capture byte is sent only while streaming; afterwards the buttons are
				// enabled so the frame can be saved or retaken.
				sUsbController.send((byte) 0x00);    //CAPTURE BUTTON
				showButtonState(false);
				Toast.makeText(this, R.string.strTroubleTakePhoto, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Clears the preview and makes sure the frame buffer exists at 640*480/2 = 153,600 bytes, the
	 * size of one 320 by 240 RGB_565 frame. It then sends the start byte and enters streaming
	 * state. It is called from the width poll and from the retake button.
	 */
	private void readyCamera(){
		mImgCamera.setImageBitmap(null);
		if(sUsbController.mImageData == null){
			sUsbController.mImageData = new byte[640*480/2];
		}
		sUsbController.send((byte) 0x03);
		isPlay = true;

		showButtonState(true);
	}

	/**
	 * Streaming disables both buttons and gives them the pressed background; stopping enables them
	 * with the common background. isPlay is set here too, so the flag and the buttons always
	 * agree.
	 */
	private void showButtonState(boolean _isPlay) {
		if ( _isPlay ) {
			isPlay = true;
			findViewById(R.id.btnAgain).setEnabled(false);
			findViewById(R.id.btnFinish).setEnabled(false);
			findViewById(R.id.btnAgain).setBackgroundResource(R.drawable.button_back_p);
			findViewById(R.id.btnFinish).setBackgroundResource(R.drawable.button_back_p);
		} else {
			isPlay = false;
			findViewById(R.id.btnAgain).setEnabled(true);
			findViewById(R.id.btnFinish).setEnabled(true);
			findViewById(R.id.btnAgain).setBackgroundResource(R.drawable.btn_common);
			findViewById(R.id.btnFinish).setBackgroundResource(R.drawable.btn_common);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.disappear_to_left);
	}

	/**
	 * Uploads the current frame in the background. It writes the frame as a JPEG to temp.jpg and
	 * posts it as multipart form data. On a SUCCESS reply it registers the image with a GET to
	 * /msg, and isSuccess then decides the toast and whether the screen closes.
	 */
	private class ImageUpLoading extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog = null;

		boolean isSuccess = false;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RegTroubleAlbumActivity.this);
			dialog.setMessage(getString(R.string.strProcessing));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// A fresh millisecond-based name is chosen on each run; both requests below read it.
			mImgFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			
			String filepath =LOCAL_Path + "/temp.jpg";
            File fileCacheItem = new File(filepath);
            OutputStream out = null;
            try
            {
                fileCacheItem.createNewFile();
                out = new FileOutputStream(fileCacheItem);

                Bitmap frameBuffer = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
                frameBuffer.copyPixelsFromBuffer(ByteBuffer.wrap(sUsbController.mImageData));

                Matrix m = new Matrix();
                m.postRotate(-90);
                Bitmap resizedBitmap = Bitmap.createBitmap(frameBuffer, 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight(), m, false);
                frameBuffer.recycle();

                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String urlString = UTILS.SERVER_URL + "admin/model/img_upload.php";
			
            //업로드시 필요한 변수들 설정
            String boundary = "------uploader";
            String end = "\r\n";
            String twoHyphens = "--";

            try {
                FileInputStream mFileInputStream = new FileInputStream(filepath);

                URL connectUrl = new URL(urlString);

                //open connection
                HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                //write data
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                // 폴더명 & 파일명
				String bndArr = twoHyphens + boundary + end +
						"--------uploader" + end + "Content-Disposition: form-data; name=\"fp\"" + end + end + "/tr/" + mUno + end;
                bndArr = bndArr + "--------uploader" + end + "Content-Disposition: form-data; name=\"fn\"" + end + end + mImgFileName + end;
                bndArr = bndArr +
						"--------uploader" + end +
                        "Content-Disposition: form-data; name=\"Filedata\";filename=\"tmp_name\"" +
                        end + "Content-Type: image/pjpeg" + end + "Content-Transfer-Encoding: binary" + end + end;
                // twoHyphens plus boundary gives the delimiter line --------uploader. The body has
                // three parts: fp holds the folder /tr/<uno>, fn holds the file name, and Filedata
                // holds the JPEG bytes that follow.
                dos.writeBytes(bndArr);

                // The file is copied in chunks of at most 1024 bytes, each sized from available();
                // the loop stops when read returns 0 or -1.
                int bytesAvailable = mFileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                //read image
                byte[] buffer = new byte[bufferSize];
                int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = mFileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
                }

                dos.writeBytes(end);

                // The closing delimiter is the opening one with two extra hyphens at the end.
                dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                Log.e("Test", "File is written");
                mFileInputStream.close();
                dos.flush(); // finish upload...

                //get response
                InputStream is = conn.getInputStream();
                StringBuffer buff = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    buff.append(line);
                }
                String strResult = buff.toString();
                Log.e("Test", "result = " + strResult);
                dos.close();
                is.close();
                conn.disconnect();
                
                // Only the exact body SUCCESS counts; any other reply ends the task as a failure
                // without sending the second request.
                if(strResult != null && strResult.equals("SUCCESS")) {
                	isSuccess = true;
                } else {
                	return null;
                }
                if(isSuccess) {
                	// 이미지 서버 전송후  URL 주소 업로드
                	String mQueryString = "";
					mQueryString += "mT=addtroubleimg&";
					mQueryString += "tno=" + mTno + "&";
					mQueryString += "memo=" + URLEncoder.encode(mEditComment.getText().toString(), "UTF-8") + "&";
					mQueryString += "img=" + mImgFileName;
                	
                    // The second request goes to the server taken from Preference, with the tno,
                    // the URL-encoded memo and the image name, as in
                    // mT=addtroubleimg&tno=<tno>&memo=<text>&img=<name>.jpg.
                    HttpURLConnection httpURLCon = (HttpURLConnection)(new URL(Preference.getProtocol(), Preference.getServer(), Preference.getPort(), "/msg" + "/?" + mQueryString)).openConnection();
                    httpURLCon.setRequestMethod("GET");
                    httpURLCon.setConnectTimeout(3000);
                    httpURLCon.setUseCaches(false);
                    httpURLCon.setDoInput(true);
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                    httpURLCon.setDoOutput(false);
                    
                    httpURLCon.connect();
                    // buff still holds the first reply, SUCCESS, so the new lines are appended
                    // after it; the check below only looks for <code>Y</code> anywhere in the
                    // combined text.
                    reader = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));

                    line = null;
                    while ((line = reader.readLine()) != null) {
                    	buff.append(line).append("\n");
                    }
                    String result = buff.toString();
                    Log.e("Test", "result2 = " + result);
                    if(result != null && result.contains("<code>Y</code>")) {
                    	isSuccess = true;
                    } else {
                    	isSuccess = false;
                    }
                    
                }
            } catch (Exception e) {
            	// Any exception in either request, including the 3000 ms connect timeout on the
            	// second, marks the upload as failed.
            	isSuccess = false;
            }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is dismissed first. Then the screen either closes with RESULT_OK
			// or stays open so the user can try again.
			if ( dialog != null ) {
				dialog.dismiss();
				dialog = null;
			}
			if ( isSuccess ) {
				Toast.makeText(RegTroubleAlbumActivity.this, R.string.strSaveSuccess, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.disappear_to_left);
			} else {
				Toast.makeText(RegTroubleAlbumActivity.this, R.string.strSaveFailed, Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onCancelled() {
		}
	}
}
