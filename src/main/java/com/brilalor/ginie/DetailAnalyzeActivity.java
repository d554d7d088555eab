/*
 * Shows one stored measurement record next to a reference record: a thumbnail photo, a polygon
 * chart of six properties, six animated vertical bars with per-property scale bands, and six value
 * labels. onCreate takes both records from the launching intent, then showResult loads the photo
 * and viewGraph fills the chart, bars and labels. Choosing a position in the spinner reloads the
 * record for that position from DbAdapter and repeats the same path. Taps open the measurement
 * detail or full photo screens, delete the record after confirmation, or save a screenshot of the
 * window as a PNG and register it with the media store.
 */
package com.brilalor.ginie;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UrlThumbRoundImageView;
import com.brilalor.ginie.util.VerticalProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

public class DetailAnalyzeActivity extends BaseMenuActivity implements View.OnClickListener{
	/**
	 * Container that receives the PolyGraphView; it must be emptied before each redraw because
	 * viewGraph only adds a view.
	 */
	LinearLayout mLayoutGraph;

	/**
	 * Record being displayed; it is replaced whenever a spinner position is chosen, so every later
	 * click handler sees the latest one.
	 */
	DataInfo mData      = new DataInfo();
    /**
     * Reference record compared against mData in the chart; it comes from the intent and is never
     * reloaded.
     */
    DataInfo mBaseData  = new DataInfo();
	private DbAdapter 	dbAdapter;

	/**
	 * Created on the UI thread; the animation thread posts its bar updates through it, since views
	 * may only be touched on that thread.
	 */
	private Handler     barHandler  = new Handler();
	/**
	 * Animation step shared with the background thread, going 0, 5, ..., 100.
	 */
	private int         barCount    = 0;
	/**
	 * Bar fractions for the six properties, kept as a field so the posted runnables read what
	 * viewGraph last computed.
	 */
	private float[]     values      = new float[6];

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_detail);
		isFinishWhenLogout =true;

		// Both extras must be present: mData is dereferenced just below and mBaseData is read in
		// viewGraph, so a missing extra throws.
		mData       = (DataInfo) getIntent().getSerializableExtra("data");
        mBaseData   = (DataInfo) getIntent().getSerializableExtra("basedata");

		// Copied into the inherited mUno so the spinner listener can query other positions under
		// the same uno value.
		mUno        = mData.uno;

		dbAdapter = new DbAdapter(this);

		mLayoutGraph = (LinearLayout) findViewById(R.id.layoutGraph);

		// Labels in spinner order; index 0 to 4 is the same position number stored in mData.pos
		// and passed to getDataByPos.
		String[] itemList = new String[5];

		itemList[0] = getResources().getString(R.string.strPosTop);
		itemList[1] = getResources().getString(R.string.strPosEye);
		itemList[2] = getResources().getString(R.string.strPosSide);
		itemList[3] = getResources().getString(R.string.strPosNose);
		itemList[4] = getResources().getString(R.string.strPosBottom);

		NiceSpinner niceSpinner = (NiceSpinner) findViewById(R.id.itemSelector);

		List<String> dataset = new LinkedList<>(Arrays.asList(itemList[0],  itemList[1],  itemList[2],  itemList[3],  itemList[4]));
		niceSpinner.attachDataSource(dataset);

		// Preselects the position of the incoming record so the spinner matches what is drawn
		// first.
		niceSpinner.setSelectedIndex(mData.pos);

		Log.e("spinner test", " uno = "+mData.uno);
		niceSpinner.addOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Clears the previous chart; without this a second PolyGraphView would be stacked
				// in the layout.
				mLayoutGraph.removeAllViewsInLayout();

				dbAdapter.open();
				// Loads the record at the chosen position, opening and closing the adapter around
				// this single query; mBaseData stays the same, so the reference shape is
				// unchanged.
				mData = dbAdapter.getDataByPos(mUno, position);
				dbAdapter.close();

				showResult();
				Date fmtDate = new Date(mData.regdate);
				// Twelve-hour time with an AM/PM marker, and regdate is read as epoch
				// milliseconds; a timestamp at 14:05 prints its hour as 02 with the PM marker.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a hh:mm");

				String strDate = sdf.format(fmtDate);

				TextView txtDate = (TextView) findViewById(R.id.title);
				txtDate.setText(strDate);
			}
		});
       		
		// Both graph areas share one case in onClick; the close, thumbnail, delete and capture
		// controls are also dispatched there.
		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.imgThumb).setOnClickListener(this);
		findViewById(R.id.layoutGraph).setOnClickListener(this);
		findViewById(R.id.layoutBarGraph).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnCapture).setOnClickListener(this);


		// First draw for the record from the intent; the title date is then set the same way the
		// spinner listener sets it.
		showResult();

		Date fmtDate = new Date(mData.regdate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a hh:mm");

		String strDate = sdf.format(fmtDate);

		TextView txtDate = (TextView) findViewById(R.id.title);
		txtDate.setText(strDate);
	}
	/**
	 * Loads the thumbnail by passing the record's file name plus an underscore suffix to
	 * loadPhoto, then redraws the chart and bars.
	 */
	private void showResult() {
		UrlThumbRoundImageView imgView = (UrlThumbRoundImageView) findViewById(R.id.imgThumb);            
		imgView.setImageBitmap(loadPhoto(mData.fn+"_" ));

		viewGraph();
	}

	
	/**
	 * Computes each property's bar fraction, lays out the scale bands behind each bar, adds the
	 * polygon chart, animates the bars and writes the value labels.
	 */
	private void viewGraph() {

        float[] basevalues  = new float[6];

        for(int i=0;i<6;i++) {

            // getBarPercent returns a percentage, so dividing by 100 gives a fraction: 75 becomes
            // 0.75. The reference record is scaled the same way.
            values[i]       = UTILS.getBarPercent(mData.getProp(i ),  i ) / 100.0F;
            basevalues[i]   = UTILS.getBarPercent(mBaseData.getProp(i ),  i ) / 100.0F;

            // Views are found by building ids from names; property i uses top_menu(i+1), which
            // holds the labels axis0 to axis3 and the bands div1 to div3.
            LinearLayout backLayout = (LinearLayout) findViewById(getResources().getIdentifier("top_menu"+(i+1), "id", getPackageName()));
            for(int j = 0; j< 4; j++){
            	TextView txtAxis = (TextView) backLayout.findViewById(getResources().getIdentifier("axis"+j, "id", getPackageName()));
            	// Each of the four axis labels shows a boundary value from row i of UTILS.axisArr.
            	txtAxis.setText(String.valueOf(UTILS.axisArr[i][j]));
				if(j > 0) {
					TextView txtDiv = (TextView) backLayout.findViewById(getResources().getIdentifier("divstr" + j, "id", getPackageName()));
					txtDiv.setText(getResources().getString(UTILS.axisStrArr[i][j - 1]));
					LinearLayout div = (LinearLayout) backLayout.findViewById(getResources().getIdentifier("div" + (j), "id", getPackageName()));

					LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

					// Band height is proportional to the gap between neighbouring boundaries; with
					// boundaries 0, 20, 60, 100 the three bands get weights 20, 40 and 40.
					para.weight = UTILS.axisArr[i][j] - UTILS.axisArr[i][j - 1];

					div.setLayoutParams(para);
				}
            }
        }

		
		// The chart draws both value sets, the current record against the reference.
		PolyGraphView poly = new PolyGraphView( this,  values, basevalues );
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		mLayoutGraph.addView( poly, layoutParams );

		// animate the bars from 0 to their value in steps of 5%
	     Thread barThread = new Thread() {

	         public void run() { 
	        	barCount = 0;
	            // Runs 21 steps, 0 to 100 by 5, with a 40 ms sleep before each, so a full
	            // animation takes about 840 ms.
	            while (barCount <=100) {
	                try { sleep(40); }
	                catch (Exception e) {}
	                 
	                // Copies the shared counter because the posted runnable runs later, after
	                // barCount has moved on.
	                final int count = barCount;
	                barHandler.post(new Runnable() {
	                    public void run() { 
	                    	for(int i=1;i<=6 ;i++) {
	        					// Bars progress1 to progress6 match values index 0 to 5.
	        					VerticalProgressBar progress = (VerticalProgressBar) findViewById(getResources().getIdentifier("progress"+i, "id", getPackageName()));
	                            // The runnable uses the count taken when it was posted. At 100 a
	                            // bar shows its full fraction, for example 0.75 gives 75.
	                            progress.setProgress((int)(values[i-1] * count));
	                    	}
	                    }
	                });
	                barCount+=5;
	            }
	         }
			};

	         // The thread runs on its own; the labels below are written at once, before the bars
	         // finish.
	         barThread.start();


            for(int i=1;i<=6 ;i++) {
                TextView txtView = (TextView) findViewById(getResources().getIdentifier("txtValue"+i, "id", getPackageName()));
                // The percentage is truncated, not rounded: 42.7 shows as 42 followed by the
                // property's unit.
                txtView.setText( (int) mData.getPropPercent(i-1)   + UTILS.unitArr[i-1]  );
            }	         
    }


	@Override
	public void onClick(View v) {
		Intent intent;
		switch( v.getId() ) {
			case R.id.layoutGraph :
			case R.id.layoutBarGraph :
				// Both graph areas open the detail screen with the current and reference records.
				intent = new Intent(this, DetailMeasureActivity.class);
				intent.putExtra("data", mData );
				intent.putExtra("basedata", mBaseData );
				startActivity(intent);
				break;
			case R.id.imgThumb :
				Intent it = new Intent(this, MeasurePhotoActivity.class);
				// Only the file name is passed, not the whole record.
				it.putExtra("data", mData.fn );
				startActivity(it);
				overridePendingTransition( R.anim.appear_zoom_in , 0 );			
	           break;
			case R.id.btnDelete :
				// The delete runs inside the Runnable handed to UTILS.confirm together with the
				// delete message.
				UTILS.confirm(getResources().getString(R.string.deleteMsg), this, new Runnable() {
					@Override
					public void run() {
						// A local adapter shadows the field; it is opened and closed around the
						// delete by idx.
						DbAdapter dbAdapter = new DbAdapter(DetailAnalyzeActivity.this);
						dbAdapter.open();
						dbAdapter.deleteDate( mData.idx );
						dbAdapter.close();
						// ACTIVITY_PARENT_REFRESH is returned to the calling activity once the record is
						// deleted.
						setResult(UTILS.ACTIVITY_PARENT_REFRESH);
						finish();
						overridePendingTransition( 0, R.anim.disappear_to_left );
					}
				});
				break;
			case R.id.btnCapture :
				// Captures the window as it is drawn now and writes it out as a PNG.
				Bitmap bitmap = takeScreenshot();                
		        saveBitmap( bitmap );			 				
				break;
			
			case R.id.imgClose :
				finish();
				overridePendingTransition( 0, 0 );			
				break;
		}
	}
	
    @Override
    public void onBackPressed() {
        // menuOut is inherited; when it is set, back goes to the parent class, otherwise the
        // screen closes without a transition.
        if( menuOut ) {
            super.onBackPressed();
        }
        else {
            finish();
            overridePendingTransition( 0, 0 );
        }
    }    	

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	public Bitmap takeScreenshot() {
        // Uses the root view, so the bitmap covers the whole window, read from its drawing cache
        // after turning the cache on.
        View rootView = findViewById( android.R.id.content ).getRootView();
        rootView.setDrawingCacheEnabled( true );

        return rootView.getDrawingCache();
    }
	
	public void saveBitmap( Bitmap bitmap ) {
        boolean mSilentMode = false;
        MediaPlayer _shootMP = null;
		

        // The click sound plays only when notification volume is not zero; the player releases
        // itself once playback completes.
        AudioManager mgr = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);

        int nVolume =  mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (nVolume != 0) {
            if (_shootMP == null && !mSilentMode) _shootMP = MediaPlayer.create(getBaseContext(),
                Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (_shootMP != null) {
                _shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) { mp.release(); }
                });
                _shootMP.start();
            }
        }
        
	    // Names the file from the current time down to the second as twelve digits, so two
	    // captures within one second write to the same path.
	    SimpleDateFormat sdf  = new SimpleDateFormat("yyMMddHHmmss");
	     String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());

		File imagePath = new File(UTILS.getHomeDirPath() +"/"+  currentDateAndTime+".png");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();

	        // Registers the written file with the media store by its path so gallery apps can list
	        // it.
	        ContentValues content = new ContentValues(4);
	        content.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	        content.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			content.put(MediaStore.Images.ImageColumns.DATA, UTILS.getHomeDirPath() +"/"+  currentDateAndTime+".png");
			ContentResolver resolver = getContentResolver();
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);


			// The success toast shows only after the file is written and registered; either
			// exception shows the failure toast instead.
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
