/*
 * Shows the result of one skin measurement and lets the user save, share or redo it. The raw
 * camera frame and the measured DataInfo arrive in the Intent. onCreate decodes the frame into a
 * cropped, rotated thumbnail, then loads a baseline measurement and draws the polygon graph, the
 * animated bars and the value labels. Taps can open the detail or photo screens, save a screenshot
 * to the gallery, store the measurement in the local database, or start over. After a successful
 * login result, ImageUpLoading uploads the photo and then sends the values to the server.
 */
package com.brilalor.ginie;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.http.Preference;
import com.brilalor.ginie.model.AnalysisListRep;
import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UrlThumbRoundImageView;
import com.brilalor.ginie.util.UserInfo;
import com.brilalor.ginie.util.VerticalProgressBar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Measure2Activity extends BaseMenuActivity implements
		View.OnClickListener {
	/**
	 * Container that viewGraph adds a new PolyGraphView to each time it runs; earlier graph views
	 * are not removed.
	 */
	LinearLayout mLayoutGraph;
	/**
	 * Index into UTILS.POSITION_VALUES for the measured body part, read from the "pos" extra and
	 * sent back to Measure1Activity on retry.
	 */
	int mSelPos = 0;
	/**
	 * Index into UTILS.WHEN_VALUES for the measuring time, read from the "when" extra.
	 */
	int mSelWhen = 0;
	
	/**
	 * Replaced in onCreate by the "data" extra; the defaults only matter if that extra is missing.
	 */
	DataInfo mData = new DataInfo();
	/**
	 * Baseline the current values are compared against in the graph and passed on to
	 * DetailMeasureActivity.
	 */
	DataInfo mBaseData = new DataInfo();
	

	/**
	 * Raw RGB_565 pixels of a 320x240 frame, so 2 bytes per pixel and at least 153600 bytes; set
	 * to null once showResult has decoded it.
	 */
	byte[] 		mImgData;
	/**
	 * Cropped and rotated thumbnail, reused for the photo screen, the local save and the upload.
	 */
	Bitmap 		mBitmap = null;
	CheckBox 	mChkBase;
	
    /**
     * Both branches set mBaseData and then redraw; the error branch falls back to the
     * UTILS.BASE_VALUE defaults in the same field order getBaseData uses.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {			
			if (msg.what == EventCode.EVENT_ANALYSISLIST_SERVER_ERROR)
			{
				hideProgress();

				Toast.makeText(Measure2Activity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
				
				mBaseData = new DataInfo();
				mBaseData.water = UTILS.BASE_VALUE[0];
				mBaseData.oil = UTILS.BASE_VALUE[1];
				mBaseData.pore = UTILS.BASE_VALUE[2];
				mBaseData.temp = UTILS.BASE_VALUE[3];
				mBaseData.tone = UTILS.BASE_VALUE[4];
				mBaseData.wrinkles = UTILS.BASE_VALUE[5];
				
				viewGraph();
			}
			else if (msg.what == EventCode.EVENT_ANALYSISLIST_SUCCESS)
			{
				hideProgress();
				List<DataInfo> tempData = new ArrayList<DataInfo>();
				AnalysisListRep rep = (AnalysisListRep) msg.obj;		
		    	// Fills tempData from the server reply, and the first entry becomes the baseline.
		    	rep.xmlParserList(tempData);
		    	
		    	if (tempData.size() > 0)
		    	{
		    		mBaseData = tempData.get(0);
		    	}
		    	else
		    	{
		    		mBaseData = new DataInfo();
		    		mBaseData.water = UTILS.BASE_VALUE[0];
					mBaseData.oil = UTILS.BASE_VALUE[1];
					mBaseData.pore = UTILS.BASE_VALUE[2];
					mBaseData.temp = UTILS.BASE_VALUE[3];
					mBaseData.tone = UTILS.BASE_VALUE[4];
					mBaseData.wrinkles = UTILS.BASE_VALUE[5];
		    	}
		    	
		    	viewGraph();
			}			
		}
	};

	private Handler barHandler = new Handler();
	private int barCount = 0;
	/**
	 * Fractions from 0 to 1 written by viewGraph and read by the bar animation runnables on the UI
	 * thread.
	 */
	private float values[] = new float[6];

	String mImgFileName = "";
	/**
	 * Working directory for the temporary upload JPEG on external storage, built once when the
	 * class loads.
	 */
	static String LOCAL_Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gennie";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.measure2);
				
		mSelPos = getIntent().getIntExtra("pos", 0);
		mSelWhen = getIntent().getIntExtra("when", 0);
				
		mData = (DataInfo)getIntent().getSerializableExtra("data");
		
		mImgData = getIntent().getByteArrayExtra("img");		
		
		mChkBase = (CheckBox) findViewById(R.id.chkAgreeBase);
		
		// The user's name for the title comes from the "uno" in the measurement, so a missing
		// "data" extra fails here.
		UserInfo userInfo = getUserInfo(mData.uno);
		TextView userTitle = (TextView)findViewById(R.id.title_user);
		userTitle.setText(getResources().getString(R.string.strUserTitle) + " : " + userInfo.name);
		
		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);		
		findViewById(R.id.imgNext).setOnClickListener(this);		
		findViewById(R.id.btnAgain).setOnClickListener(this);		
		findViewById(R.id.btnCapture).setOnClickListener(this);
		findViewById(R.id.layoutGraph).setOnClickListener(this);		
		findViewById(R.id.layoutBarGraph).setOnClickListener(this);		
		findViewById(R.id.imgThumb).setOnClickListener(this);
		
		mLayoutGraph = (LinearLayout)findViewById(R.id.layoutGraph);
		
		// Must run after mLayoutGraph is assigned, because showResult ends in viewGraph, which
		// adds the graph to it.
		showResult();
		
		menuSetting();
		
		// title1 is hidden but still gets its text set below.
		findViewById(R.id.title1).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.title2)).setText(getResources().getString(UTILS.POSITION_VALUES[mSelPos]) + " ");
		((TextView)findViewById(R.id.title1)).setText(getResources().getString(UTILS.WHEN_VALUES[mSelWhen]));

		File fCompleteDir = new File(LOCAL_Path);
		// File.delete only removes an empty directory, so an existing one with files survives;
		// mkdirs then makes sure the path exists for ImageUpLoading.
		fCompleteDir.delete();
		fCompleteDir.mkdirs(); 
	}	
	
	private void showResult(){
		// The size and format must match mImgData, or copyPixelsFromBuffer throws because the
		// buffer is too small.
		Bitmap bitmap1 = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		bitmap1.copyPixelsFromBuffer(ByteBuffer.wrap(mImgData));
		
		Matrix matrix = new Matrix();
		matrix.postRotate(-90);

		// Saves the uncropped frame under a timestamped "_org" name before it is recycled below.
		UTILS.saveToInternalSorage(bitmap1, System.currentTimeMillis() + "_org" + ".jpg");
		
		// A 10% margin on each side: for 320x240 this is 32 and 24, so the crop is 256x192 from
		// (32,24), which the -90 rotation turns into a 192x256 portrait bitmap.
		int marginWid = bitmap1.getWidth() * 1 / 10;
		int marginHei = bitmap1.getHeight() * 1 / 10;

		mBitmap = Bitmap.createBitmap(bitmap1, 
				marginWid,
				marginHei,
				bitmap1.getWidth() - marginWid * 2, 
				bitmap1.getHeight() - marginHei * 2,
				matrix, false);

		// Safe only because createBitmap with a matrix returned a new bitmap rather than bitmap1
		// itself.
		bitmap1.recycle();
		
		UrlThumbRoundImageView imgView = (UrlThumbRoundImageView)findViewById(R.id.imgThumb);
		imgView.setImageBitmap(mBitmap);
		
		mImgData = null;
		
		getBaseData();
	}
	
	/**
	 * Looks up the stored baseline for this user, position and time in the local database, using
	 * the first row if there is one and the UTILS.BASE_VALUE defaults otherwise, then draws.
	 */
	private void getBaseData()
    {
    	DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		List<DataInfo> tempData = new ArrayList<DataInfo>();
		
		tempData = dbAdapter.getDataListByPos(mData.uno, mSelPos, mSelWhen, true, 0, 0); 
		dbAdapter.close();
		
    	if (tempData.size() > 0)
    	{
    		mBaseData = tempData.get(0);
    	}
    	else
    	{
    		mBaseData = new DataInfo();
    		mBaseData.water = UTILS.BASE_VALUE[0];
			mBaseData.oil = UTILS.BASE_VALUE[1];
			mBaseData.pore = UTILS.BASE_VALUE[2];
			mBaseData.temp = UTILS.BASE_VALUE[3];
			mBaseData.tone = UTILS.BASE_VALUE[4];
			mBaseData.wrinkles = UTILS.BASE_VALUE[5];
    	}

    	viewGraph();
    }

	private void viewGraph() {
		float basevalues[] = new float[6];
		
		for(int i = 0 ; i < 6 ; i++)
		{
			// getBarPercent returns 0 to 100 for property i, so dividing by 100 gives the 0 to 1
			// fraction the graph and bars scale by.
			values[i] = UTILS.getBarPercent(mData.getProp(i), i) / 100.0f;
			basevalues[i] = UTILS.getBarPercent(mBaseData.getProp(i), i) / 100.0f;
			Log.d("GENIE TEST", " 백분율 - " + i + " : " + values[i]);
			
			// Each of the six views top_menu1..top_menu6 holds the axis labels axis0..axis3 and
			// the band views div1..div3 for one property.
			LinearLayout backLayout = (LinearLayout)findViewById(getResources().getIdentifier("top_menu"+(i+1), "id", getPackageName()));
			
			for(int j = 0 ; j < 4 ; j ++)
			{
				TextView numText = (TextView)backLayout.findViewById(getResources().getIdentifier("axis"+(j), "id", getPackageName()));
				numText.setText(String.valueOf(UTILS.axisArr[i][j]));
				
				if(j > 0)
				{
					TextView text = (TextView)backLayout.findViewById(getResources().getIdentifier("divstr"+(j), "id", getPackageName()));
					text.setText(getResources().getString(UTILS.axisStrArr[i][j-1]));
					LinearLayout div = (LinearLayout)backLayout.findViewById(getResources().getIdentifier("div"+(j), "id", getPackageName()));
					LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					// Each band's height is proportional to the gap between neighbouring axis
					// values; for axes 0, 30, 60 and 100 the weights are 30, 30 and 40.
					para.weight = UTILS.axisArr[i][j] - UTILS.axisArr[i][j-1];
					div.setLayoutParams(para);
				}
			}
		}
		
		PolyGraphView graphView = new PolyGraphView(this, values, basevalues);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mLayoutGraph.addView(graphView, layoutParams);
		
		// Animates the six bars from 0 to their final value: barCount goes 0, 5, ..., 100, which
		// is 21 steps about 40 ms apart, each posted to the UI thread through barHandler.
		new Thread() {
			public void run() {
				barCount = 0;
				while (barCount <= 100) {
					try {
						Thread.sleep(40);
					} catch (Exception e) {
					}
					// Update the progress bar
					final int count = barCount;
					barHandler.post(new Runnable() {
						public void run() {
							for(int i = 1 ; i <= 6 ; i ++)
							{
								VerticalProgressBar progress = (VerticalProgressBar)findViewById(getResources().getIdentifier("progress" + i, "id", getPackageName()));
								// values holds a fraction and count a percentage, so 0.75 at count
								// 100 ends the bar at 75.
								progress.setProgress((int)(values[i - 1] * count));
							}
						}
					});
					barCount += 5;
				}
			}
		}.start();
		
		for(int i = 1; i <= 6; i ++)
		{
			TextView txtView = (TextView)findViewById(getResources().getIdentifier("txtValue"+i, "id", getPackageName()));
			// The text shows the whole-number percentage from getPropPercent followed by that
			// property's unit from UTILS.unitArr.
			txtView.setText(((int)mData.getPropPercent(i - 1)) + UTILS.unitArr[i-1]);
		}
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btnMenu:
			slideStart();
			break;
		case R.id.btnHome:
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
			break;
		case R.id.layoutGraph:
		// Both graph areas open the same detail screen with the current and baseline data.
		case R.id.layoutBarGraph:
		{
			Intent intent = new Intent(this, DetailMeasureActivity.class);
			intent.putExtra("data", mData);
			intent.putExtra("basedata", mBaseData);
			startActivity(intent);
		}
			break;
		case R.id.imgThumb:
		{
			Intent intent = new Intent(this, MeasurePhotoActivity.class);
			// Sends the Bitmap itself as a Parcelable extra.
			intent.putExtra("data", mBitmap);
			intent.putExtra("type", 1);
	        startActivity(intent);
	        overridePendingTransition(R.anim.appear_zoom_in, 0);
		}
			break;
		case R.id.btnCapture:
			Bitmap photo = takeScreenshot();
			saveBitmap(photo);
			break;
		case R.id.btnAgain:
		{
			// Restarts the measurement with the same position, time and user, then closes this
			// screen.
			Intent intent = new Intent(this, Measure1Activity.class);
			intent.putExtra("pos", mSelPos);
			intent.putExtra("when", mSelWhen);
			intent.putExtra("uno", mData.uno);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
			break;
		// Saves locally: records the baseline flag, position, time and a timestamp, writes the
		// full image and a 100x75 thumbnail, and inserts the row.
		case R.id.imgNext:
			CheckBox chkAgree = (CheckBox) findViewById(R.id.chkAgreeBase);
			if (chkAgree.isChecked())
			{
				mData.base = 1;
			}
			else
			{
				mData.base = 0;
			}
			
			mData.pos = mSelPos;
			mData.when = mSelWhen;
			mData.regdate = System.currentTimeMillis();
			// The image file name comes from the same millisecond timestamp as regdate, which ties
			// the row to its file.
			mData.fn = mData.regdate + ".jpg";

			UTILS.saveToInternalSorage(mBitmap, mData.fn);
			// Reloads the file just written, scaled by the 100 and 75 arguments, and saves it
			// again with a trailing underscore as its thumbnail.
			UTILS.saveToInternalSorage(UTILS.loadImageFromStorage(String.format("%s/%s", UTILS.getHomeDirPath(), mData.fn), 100, 75), mData.fn + "_");
			
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();

			dbAdapter.insertData(mData);
			
			dbAdapter.close();
			
			Toast.makeText(this, R.string.strSaveSuccess, Toast.LENGTH_SHORT).show();
			
			// Disabling the button stops a second tap from inserting another row for the same
			// measurement.
			findViewById(R.id.imgNext).setEnabled(false);
			findViewById(R.id.imgNext).setBackgroundResource(R.drawable.button_back_p);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// menuOut comes from BaseMenuActivity; while it is true the default back handling runs,
		// otherwise back returns to Measure1Activity like the retry button.
		if (menuOut)
			super.onBackPressed();
		else {
			Intent intent = new Intent(this, Measure1Activity.class);
			intent.putExtra("pos", mSelPos);
			intent.putExtra("when", mSelWhen);
			intent.putExtra("uno", mData.uno);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();	
	}
	
	/**
	 * Request code that onActivityResult matches; on RESULT_OK the uno and login state are
	 * refreshed before the upload starts.
	 */
	static final private int REQUEST_LOGIN = 1; 
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent 
	data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		switch (requestCode) { 
		case REQUEST_LOGIN: 
			if (resultCode == RESULT_OK) { 				
				getUno();
				showLoginState();
				
				new ImageUpLoading().execute();				
			}			
		}
	}
	
	/**
	 * Uploads mBitmap and then the measurement values, and shows a blocking, non-cancelable dialog
	 * until both are done; isSuccess carries the outcome from the worker thread to onPostExecute.
	 */
	private class ImageUpLoading extends AsyncTask<String, Void, Void> {

        boolean isSuccess = false;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {            
        	dialog = new ProgressDialog(Measure2Activity.this);
    		dialog.setMessage(Measure2Activity.this.getString(R.string.strProcessing));
    		dialog.setCancelable(false);
    		dialog.show();        	
        }

        @Override
        protected Void doInBackground(String... imgType) {
            // Stored in the shared field so the second request below can send the same file name.
            mImgFileName = System.currentTimeMillis() + ".jpg";
            
    		String tempFile = LOCAL_Path + "/temp.jpg";
    		File fileCacheItem = new File(tempFile);
    		OutputStream out = null;

    		try {
    			// If writing the JPEG fails, the method returns early with isSuccess still false,
    			// so onPostExecute reports failure.
    			fileCacheItem.createNewFile();
    			out = new FileOutputStream(fileCacheItem);
    			
    			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    		} catch (Exception e) {
    			try {
    				if (out != null)
    					out.close();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    			return null;
    		} finally {
    			try {
    				if (out != null)
    					out.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
        	String msg = ""; 
			
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Each part starts with "--" plus this boundary, which is why the literal part headers
			// below read "--------uploader"; the body ends with the same text followed by "--".
			String boundary = "------uploader";

			// 쓰고 읽고 할 때 사용할 버퍼의 크기와 최대값!!
			int bytesRead, bytesAvailable, bufferSize;
			int maxBufferSize = 1024;
			long totalBytesRead = 0;
			long totalBytesAvailable = 0;

			byte[] buffer;

			FileInputStream mFileInputStream = null;
			HttpURLConnection conn = null;
			DataOutputStream dos = null;

			File file = new File(tempFile);
			totalBytesAvailable = file.length();

			try {
				mFileInputStream = new FileInputStream(tempFile);
				URL connectUrl = new URL(UTILS.SERVER_URL + "admin/model/img_upload.php");

				conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				dos = new DataOutputStream(conn.getOutputStream());

				msg += (twoHyphens + boundary + lineEnd);
				msg += "--------uploader\r\nContent-Disposition: form-data; name=\"fp\"" + "\r\n\r\n";
				// Form field fp is "us/" followed by the logged-in user number from the base
				// class.
				msg += "us/" + mUno + lineEnd;
				msg += "--------uploader\r\nContent-Disposition: form-data; name=\"fn\"" + "\r\n\r\n";
				msg += mImgFileName + lineEnd;

				msg += "--------uploader\r\nContent-Disposition: form-data; name=\"Filedata\";filename=\"tmp_name\"\r\n"+ "Content-Type: image/pjpeg\r\n"+"Content-Transfer-Encoding: binary\r\n\r\n";
				dos.writeBytes(msg);

				// create a buffer of maximum size info
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize]; 

				// read file and write it into form...
				bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 

				totalBytesRead += bytesRead;

				// Reads the file in chunks of at most 1024 bytes, using available() to size each
				// read, until read returns 0 or -1.
				while (bytesRead > 0) {
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = mFileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 

					totalBytesRead += bytesRead;
				}

				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// close streams
				Log.e("Test" , "File is written");						
				mFileInputStream.close();
				dos.flush(); // flush memory
				
				// Reading the response waits for the server to finish processing the upload.
				InputStream is = conn.getInputStream();
				
				StringBuffer buff = new StringBuffer();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is,"UTF-8"));

				String line;
				while ((line = bf.readLine()) != null) {
					buff.append(line);
				}

				String strResult =  buff.toString(); 
				Log.e("Test", "result = " + strResult);
				
				dos.close();
				is.close();
				conn.disconnect();
				
				// The lines are joined without separators, so only a reply that is exactly
				// "SUCCESS" counts.
				if (strResult != null && strResult.equals("SUCCESS"))
				{
					isSuccess = true;
				}
				
				if (isSuccess)
				{
					// The second request sends the measurement values as GET parameters: position
					// as partno, time as statno, and ismain from the baseline checkbox.
					String mQueryString = "";
					mQueryString += "mT=measure&";
					mQueryString += "uno=" + String.valueOf(mUno) + "&";
					mQueryString += "partno=" + String.valueOf(mData.pos) + "&";
					mQueryString += "statno=" + String.valueOf(mData.when) + "&";
					mQueryString += "water=" + String.valueOf(mData.water) + "&";
					mQueryString += "oil=" + String.valueOf(mData.oil) + "&";
					mQueryString += "temper=" + String.valueOf(mData.temp) + "&";
					mQueryString += "wrinkle=" + String.valueOf(mData.wrinkles) + "&";
					mQueryString += "pore=" + String.valueOf(mData.pore) + "&";
					mQueryString += "tone=" + String.valueOf(mData.tone) + "&";
					if (mChkBase.isChecked())
					{
						mQueryString += "ismain=" + "1&";
					}
					else
					{
						mQueryString += "ismain=" + "0&";
					}
					mQueryString += "fn=" + String.valueOf(mImgFileName);
	
		            HttpURLConnection httpURLCon = (HttpURLConnection) new URL(Preference.getProtocol(), Preference.getServer(), Preference.getPort(), "/msg/?" + mQueryString).openConnection();
		            httpURLCon.setRequestMethod("GET");
		            httpURLCon.setConnectTimeout(3000);
		            
		            httpURLCon.setUseCaches(false);
		            httpURLCon.setDoInput(true);
		            
		            httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		            httpURLCon.setDoOutput(false);
		            
		            httpURLCon.connect();
		            
		            // buff still holds the upload reply, so result begins with it; the contains
		            // check below is not affected.
		            bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(),"UTF-8"));
	
		            while ((line = bf.readLine()) != null) {
		                buff.append(line).append("\n");
		            }
		            bf.close();
		            httpURLCon.disconnect();
		            
		            String result =  buff.toString(); 
		            Log.e("Test", "result2 = " + result);
		            
		            // The value request only counts as a success if the reply contains the code
		            // element with Y.
		            if (result != null && result.contains("<code>Y</code>"))
					{
		            	isSuccess = true;
					}
		            else
		            {
		            	isSuccess = false;
		            }
				}			
			} catch (Exception e) {
				// Any exception in either request, including timeouts, ends as a failure toast.
				isSuccess = false;
			}          	
        	return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        	if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
        	
        	if (isSuccess)
			{
        		Toast.makeText(Measure2Activity.this, R.string.strSaveSuccess, Toast.LENGTH_SHORT).show();
				
        		// Disables save the same way the local save does.
        		findViewById(R.id.imgNext).setEnabled(false);
    			findViewById(R.id.imgNext).setBackgroundResource(R.drawable.button_back_p);
			}
        	else
        	{
                Toast.makeText(Measure2Activity.this, R.string.strSaveFailed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
	}
	
	/**
	 * Returns the root view's drawing cache, which stays enabled after the call.
	 */
	public Bitmap takeScreenshot() {
	    View rootView = findViewById(android.R.id.content).getRootView();
	    rootView.setDrawingCacheEnabled(true);
	    return rootView.getDrawingCache();
	}

	/**
	 * Plays the camera click sound when the notification volume is above zero, writes the bitmap
	 * as a PNG in the home directory, then registers the file with MediaStore so it shows up in
	 * the gallery.
	 */
	public void saveBitmap(Bitmap bitmap) {
		boolean _playSound = false;
		MediaPlayer _shootMP = null;
		
		AudioManager mgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		int	volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		// play sound from volume
		if (volume != 0) {
			// _playSound is a local that is always false here, so the player is created whenever
			// the volume is above zero.
			if (_playSound == false) {
				//Play inner resource sound
				_shootMP = MediaPlayer.create(getBaseContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			}
			
			if (_shootMP != null) {
				_shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// The player releases itself when playback ends, because this method keeps no
					// reference to it.
					public void onCompletion(MediaPlayer mp) { mp.release(); }
				});
				_shootMP.start();
			}
		}

		// Two digits each for year, month, day, hour, minute and second, so two captures in the
		// same second get the same name and the second file overwrites the first.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Calendar rightNow = Calendar.getInstance();
		String strDate = formatter.format(rightNow.getTime());

		File imagePath = new File(UTILS.getHomeDirPath() + "/" + strDate + ".png");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);			
			fos.flush(); 
			fos.close(); 
			
			ContentValues values = new ContentValues();
	        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	        // Points the media record at the file just written by its full path.
	        values.put(MediaStore.MediaColumns.DATA, UTILS.getHomeDirPath() + "/" + strDate + ".png");
	        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);	        
	        
	        Toast.makeText(this, R.string.strMeasureCaptureMsg1, Toast.LENGTH_SHORT).show();
			
		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
			
			Toast.makeText(this, R.string.strMeasureCaptureMsg2, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
			
			Toast.makeText(this, R.string.strMeasureCaptureMsg2, Toast.LENGTH_SHORT).show();
		}
	}
}
