/*
 * Lets the user pick an image, finds its file path through MediaStore, and runs FaceSkinEngine on
 * it off the main thread while a LoadingDialog is shown. The worker thread decodes the file as
 * ARGB_8888, packs each pixel into three bytes, calls ProcessFaceSkin and posts an empty message
 * to imageLoadedHandler. That handler runs on the main thread; only when isSuccess is 0 does it
 * fill the six txtValue fields from the engine, and it always closes the dialog. The worker and
 * the handler share the activity fields engine, isSuccess, mFilePath and mLoadingProgress.
 * Analyzing runs the same steps as an AsyncTask, with its own engine and isSuccess and red-first
 * byte order.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brilalor.faceskin.FaceSkinEngine;

public class Main1Activity extends Activity {

	/**
	 * Built while the activity is constructed on the main thread, so its callback runs there and
	 * may update views. The message carries no data; results are read from engine and isSuccess.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message msg) {
	    	// isSuccess is still -1 when the image could not be decoded or the engine threw; then,
	    	// and for any non-zero return, no numbers are shown and only the dialog closes.
	    	if(isSuccess == 0)
	    	{	    		
	    		int value1 = engine.GetWrinkleCnt();
	    		int value2 = engine.GetWrinkleArea();
	    		int value3 = engine.GetWrinkleLength();
	    		int value4 = engine.GetPoreCnt();
	    		int value5 = engine.GetPoreArea();
	    		int value6 = engine.GetSkinColor();

	    		((TextView)findViewById(R.id.txtValue1)).setText(String.valueOf(value1));
	    		((TextView)findViewById(R.id.txtValue2)).setText(String.valueOf(value2));
	    		((TextView)findViewById(R.id.txtValue3)).setText(String.valueOf(value3));
	    		((TextView)findViewById(R.id.txtValue4)).setText(String.valueOf(value4));
	    		((TextView)findViewById(R.id.txtValue5)).setText(String.valueOf(value5));
	    		((TextView)findViewById(R.id.txtValue6)).setText(String.valueOf(value6));
	    	}
	    	if(mLoadingProgress != null)
	    		mLoadingProgress.cancel();
	    	
	        return true;
	    }
	});	
	/**
	 * -1 means no result; the worker stores ProcessFaceSkin's return value here, and only 0 counts
	 * as success.
	 */
	int isSuccess = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnLoad).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				innerIntent.setType("image/*");
				Intent wrapperIntent = Intent.createChooser(innerIntent, null);
				// Request code 3 is the one onActivityResult checks; the chooser wraps
				// ACTION_GET_CONTENT for any image type.
				startActivityForResult(wrapperIntent, 3);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	LoadingDialog mLoadingProgress;
	String mFilePath;
	FaceSkinEngine engine;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code starts no dialog and no thread.
		if (requestCode == 3 && resultCode == RESULT_OK)
		{
			Uri selectedImage = data.getData();
			// Only the file path column is requested, because BitmapFactory.decodeFile needs a
			// path rather than the content Uri.
			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A picture with no file path (no row, or no such column) leaves nothing to analyse.
			mFilePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();			
			
			// The dialog is shown before the thread starts. imageLoadedHandler cancels it when the
			// worker posts, which happens after success, after a failed decode, or after an
			// Exception.
			mLoadingProgress = new LoadingDialog(this);
			mLoadingProgress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
			mLoadingProgress.show();
			
	        new Thread(){
				public void run() {
					try {						
						// Reset with a fresh engine for each pick, so a result from an earlier
						// image is not shown if this run fails.
						isSuccess = -1;
						engine = new FaceSkinEngine();
											
						Log.e("times1", String.valueOf(System.currentTimeMillis()));
					    BitmapFactory.Options opt = new BitmapFactory.Options();
					    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					    // A file that cannot be decoded gives a null bitmap; the engine is then
					    // skipped and isSuccess stays -1.
					    Bitmap bm = BitmapFactory.decodeFile(mFilePath, opt);
						
						if(bm != null)
						{
							int width = bm.getWidth();
							int height = bm.getHeight();
							// For a 1000 x 1000 image these arrays take 4,000,000 bytes of ints
							// and 3,000,000 bytes of colours, on top of the bitmap until it is
							// recycled.
							int[] pixels = new int[width * height];
							byte colors[] = new byte[width * height * 3];
							
							bm.getPixels(pixels, 0, width, 0, 0, width, height);
							
							// pack pixels into B, G, R byte triplets
							for(int i=0; i<height; i++)	
							{
								for(int j=0; j<width; j++)		
								{									
									int pos = i * width + j;
									// Clearing the top byte drops alpha: 0xFF112233 becomes
									// 0x00112233 and gives 0x33, 0x22, 0x11 at offsets 0, 1 and 2,
									// blue first.
									pixels[pos] &= 0x00FFFFFF;
									colors[pos * 3 + 2] = (byte) ((pixels[pos] & 0x00FF0000) >> 16);
									colors[pos * 3 + 1] = (byte) ((pixels[pos] & 0x0000FF00) >>  8);
									colors[pos * 3 + 0] = (byte)  (pixels[pos] & 0x000000FF);
								}									
							}
							
							if(bm != null)
								bm.recycle();
							try {
							Log.e("times2", String.valueOf(System.currentTimeMillis()));	    
							// The engine gets colors as width by height three-byte pixels; its
							// return value becomes isSuccess.
							isSuccess = engine.ProcessFaceSkin(colors, width, height, 6, 0.6, 0.003);
							
					    	Log.e("times3", String.valueOf(System.currentTimeMillis()));	
							} catch (Throwable e) {
								Log.e("error", e.toString());
								// Wrapping any Throwable, Errors included, in a RuntimeException
								// lets the outer catch(Exception) still post the message with
								// isSuccess at -1.
								throw new RuntimeException(e);
							}
						}						
					    // Posted for both decoded and undecodable images; the handler tells them
					    // apart only by isSuccess.
					    imageLoadedHandler.sendEmptyMessage(0);
					}
					catch(Exception e) {
						// The engine failed: the wait ends with no numbers shown.
						imageLoadedHandler.sendEmptyMessage(0);
					}
				}
			}.start();					
		}
	}

	/**
	 * Runs the same analysis as an AsyncTask: onPreExecute and onPostExecute run on the main
	 * thread and doInBackground on a worker. Its engine and isSuccess fields shadow the
	 * activity's, so results stay on the task instance.
	 */
	private class Analyzing extends AsyncTask<Void, Void, Void>
	{
		FaceSkinEngine engine;
		
		int isSuccess = -1;
		@Override
		protected void onPreExecute() {
			mLoadingProgress = new LoadingDialog(Main1Activity.this);
			mLoadingProgress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
			mLoadingProgress.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			engine = new FaceSkinEngine();
				
			// Null options decode with BitmapFactory's default configuration rather than the
			// ARGB_8888 the thread asks for.
			Bitmap bm = BitmapFactory.decodeFile(mFilePath, null);
			if(bm != null)
			{
				int width = bm.getWidth();
				int height = bm.getHeight();
				int[] pixels = new int[width * height];
				byte colors[] = new byte[width * height * 3];
				
				bm.getPixels(pixels, 0, width, 0, 0, width, height);
				
				// pack pixels into R, G, B byte triplets
				for(int i=0; i<height; i++)
				{
					for(int j=0; j<width; j++)
					{
						int pos = i * width + j;
						pixels[pos] &= 0x00FFFFFF;
						// Red goes first here: 0x00112233 gives 0x11, 0x22, 0x33 at offsets 0, 1
						// and 2, the reverse of the thread's order.
						colors[pos * 3 + 0] = (byte) ((pixels[pos] & 0x00FF0000) >> 16);
						colors[pos * 3 + 1] = (byte) ((pixels[pos] & 0x0000FF00) >>  8);
						colors[pos * 3 + 2] = (byte)  (pixels[pos] & 0x000000FF);
					}
				}
				if(bm != null)
					bm.recycle();
				
				try {
				isSuccess = engine.ProcessFaceSkin(colors, width, height, 6, 0.6, 0.003);
				} catch (Throwable e) {
					Log.e("error", e.toString());
					// The exception leaves doInBackground, and AsyncTask then does not call
					// onPostExecute, so the dialog is not cancelled.
					throw new RuntimeException(e);
				}				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// Reads the task's own isSuccess and engine set in doInBackground; the dialog is
			// cancelled whatever the outcome.
			if(isSuccess == 0)
			{	    		
	    		int value1 = engine.GetWrinkleCnt();
	    		int value2 = engine.GetWrinkleArea();
	    		int value3 = engine.GetWrinkleLength();
	    		int value4 = engine.GetPoreCnt();
	    		int value5 = engine.GetPoreArea();
	    		int value6 = engine.GetSkinColor();

	    		((TextView)findViewById(R.id.txtValue1)).setText(String.valueOf(value1));
	    		((TextView)findViewById(R.id.txtValue2)).setText(String.valueOf(value2));
	    		((TextView)findViewById(R.id.txtValue3)).setText(String.valueOf(value3));
	    		((TextView)findViewById(R.id.txtValue4)).setText(String.valueOf(value4));
	    		((TextView)findViewById(R.id.txtValue5)).setText(String.valueOf(value5));
	    		((TextView)findViewById(R.id.txtValue6)).setText(String.valueOf(value6));
	    	}	    	
	    	if(mLoadingProgress != null)
	    		mLoadingProgress.cancel();
	    }
	}
}
