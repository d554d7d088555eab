/*
 * Loads a raw RGB565 pixel file from the app's assets on a background thread and turns it into an
 * RGB_565 Bitmap. doInBackground reads the asset into a buffer of width*height*2 bytes and
 * publishes progress after each chunk it reads. Once the buffer is full, getBitmap builds the
 * image from it. onProgressUpdate and onPostExecute pass the progress and the finished Bitmap to
 * the RGB565Callback, if one was set. A callback set after the task starts misses any updates
 * published before that. An IOException gives a null result.
 */
package com.brilalor.ginie;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class RGB565toBitmap extends AsyncTask<Void, Integer, Bitmap> {

	/**
	 * Used only to reach the AssetManager.
	 */
	private Context c;
	private int width;
	private int height;
	private String fileName;

	/**
	 * Stays null unless setRGB565CallBack is called, and both UI hooks check for that.
	 */
	private RGB565Callback rgb565CallBack;

	public RGB565toBitmap(Context c, String fileName, int width, int height){

		this.c = c;
		this.fileName = fileName;
		this.width = width;
		this.height = height;

	}

	//this is call back method
	public void setRGB565CallBack(RGB565Callback rgb565CallBack) {
		this.rgb565CallBack = rgb565CallBack;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			AssetManager assetManager = c.getResources().getAssets();
			InputStream inputStream = assetManager.open(fileName);

			// 2 bytes per pixel (RGB565)
			byte[] rgb565 = new byte[width*height*2];

			int i = 0;
	        int pos = 0;

	        // read the asset into the buffer, reporting progress after each chunk
	        while ( true ) {
	            int nCount = inputStream.available();
	            if ( nCount <= 0 ) {
	            	Log.e("Imageread", "" + pos);
	            	break;
	            }

	            int len = inputStream.read(rgb565, pos, nCount);
	            if( len <= 0 )	{
	            	Log.e("Imageread", "" + pos);
	            	break;
	            }
	            
	            pos += len;
	            // The first value is i, which stays 0. The other two are the buffer size and the
	            // percent read. With 2500 of 10000 bytes read this gives 2500/10000*100 = 25.
	            publishProgress(i, rgb565.length, (int)((float)pos/rgb565.length*100));
	        }
	        inputStream.close();
			
			Log.d("getPixels", "done");

			return getBitmap(rgb565, width, height);

		} catch (NumberFormatException nfe) {
			Log.d("getPixels", "NumberFormatException");
			nfe.printStackTrace();
		} catch (IOException e) {
			Log.d("getPixels", "IOException");
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(rgb565CallBack != null){
			// The three values map to the callback's success, total and percent arguments, in the
			// order they were published.
			rgb565CallBack.progressUIworks(values[0], values[1], values[2]);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(rgb565CallBack != null){
			rgb565CallBack.doneUIworks(result);
		}
		super.onPostExecute(result);
	}

	private byte hexString2byte(String hexString) throws NumberFormatException {
		if (hexString.length() != 2) { 
			throw new NumberFormatException(); 
		}
		byte first = Byte.parseByte(hexString.substring(0, 1), 16);
		byte second = Byte.parseByte(hexString.substring(1, 2), 16);
		return (byte) (first << 4 | second);
	}

	/**
	 * Builds an RGB_565 bitmap from raw pixel bytes.
	 * @param rgb565 raw pixel data.
	 * @param width bitmap width.
	 * @param height bitmap height.
	 * @return Bitmap
	 */
	private Bitmap getBitmap(byte[] rgb565, int width, int height) {
		Log.d("RGB565::getBitmap", "rgb565.length = " + rgb565.length);
		Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		// copyPixelsFromBuffer needs at least width*height*2 bytes. The buffer was allocated at
		// exactly that size in doInBackground, so it always has enough.
		tempBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb565));
		return tempBitmap;
	}

	public interface RGB565Callback{
		public void progressUIworks(int success, int total, int percent);
		public void doneUIworks(Bitmap bitmap);
	}


}
