/*
 * Runs one GET request against the server's /msg/ endpoint in the background while a dialog blocks
 * the screen, then reports the outcome on the UI thread. onPreExecute shows the dialog chosen by
 * mLoadDlgType, so that field must be set before execute(). doInBackground builds the URL from
 * Preference plus mQueryString and sets isSuccess and errMsg from the response body. onPostExecute
 * reads those two fields after the background work has finished, closes the dialog, and then
 * either runs successProc or shows errMsg in a toast.
 */
package com.brilalor.ginie.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brilalor.ginie.BaseActivity;
import com.brilalor.ginie.LoadingDialog;
import com.brilalor.ginie.R;
import com.brilalor.ginie.http.Preference;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostCommon extends AsyncTask<String, Void, Void>  {
	/**
	 * Runs on the UI thread, and only when the response body contained the success marker.
	 */
	protected final Runnable		  successProc;
	protected BaseActivity            activity;
	protected String                  mQueryString;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders those calls, so no
	 * extra locking is used.
	 */
	boolean							  isSuccess = false;
	/**
	 * Starts as the save-failed string set in the constructor and is replaced only by a non-empty
	 * message parsed from a failed response.
	 */
	String							  errMsg = "";

	/**
	 * The constructor sets 0, so the progress dialog is the default; set 1 before execute() to get
	 * the transparent LoadingDialog.
	 */
	public int							mLoadDlgType;  // Loading : 1, otherwise Progress

	Dialog			dialog;	
	
	public PostCommon(BaseActivity _activity, String _urlStr, Runnable _successProc) {
        activity   = _activity;
		mQueryString = _urlStr;
		successProc = _successProc;
		mLoadDlgType = 0;
		errMsg = activity.getResources().getString(R.string.strSaveFailed);
    }
	
	
	 protected void onPreExecute() {
	 
		if ( mLoadDlgType == 1 ) {
			dialog = new LoadingDialog(activity);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 } else {
		    // The non-cancelable progress dialog stops the back button from closing it while the
		    // request is in flight.
		    dialog = new ProgressDialog(activity);
            ((ProgressDialog)dialog).setMessage(activity.getString(R.string.strProcessing));
			dialog.setCancelable(false);
		 }
		dialog.show();
    }
	
    @Override
    protected Void doInBackground(String... imgType) {		
        try 
		{	
			// mQueryString is appended as-is after "/msg/?", so the caller must supply any URL
			// encoding.
			URL url = new URL(Preference.getProtocol(), Preference.getServer(), Preference.getPort(), "/msg/?"+mQueryString); 

            HttpURLConnection httpURLCon = (HttpURLConnection) url.openConnection();

            httpURLCon.setRequestMethod("GET");
            // A 3000 ms limit applies to opening the connection.
            httpURLCon.setConnectTimeout(3000);
            httpURLCon.setUseCaches(false);
            httpURLCon.setDoInput(true); // 서버에서 읽기 모드 지정

			httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            httpURLCon.setDoOutput(false);
             httpURLCon.connect(); //연결

			// getInputStream throws on an HTTP error status; the catch below turns that into a
			// failure that keeps the default errMsg.
			BufferedReader bf = new BufferedReader( new InputStreamReader( httpURLCon.getInputStream(), "UTF-8" ) );
			
            StringBuffer buff = new StringBuffer();
            String line = null;
                // Each line is re-joined with "\n". Because "." in the error pattern does not
                // match a newline, an errormsg element that spans lines is not captured.
                while( ( line = bf.readLine() ) != null ) {
                		buff.append( line ).append( "\n" );
                }
                bf.close();
                httpURLCon.disconnect();
                final String result = buff.toString();
				Log.e("Test", "result2 = "+result );       
				
                // Success is any occurrence of the exact text "<code>Y</code>" in the body; result
                // is never null here.
                if ( result!=null && result.contains("<code>Y</code>")) {					
					isSuccess = true;
				} else {
					isSuccess = false;
					Pattern pattern = Pattern.compile("<errormsg>(.*?)<\\/errormsg>");
					Matcher matcher = pattern.matcher(result);
					if (matcher.find()) {
					    String str = matcher.group(1);
						// Drops 9 leading and 3 trailing characters, and only for captures longer
						// than 12. A 15-character capture keeps its characters at indices 9 to 11.
						// Shorter captures leave the default message.
						if ( !str.equals("") && str.length() > 12 ) {	
							str = str.substring(9,str.length()-3);
							if ( !str.equals("") ) errMsg = str;
						}
					}
				}
        } catch (Exception e) { 
				// Any failure (bad URL, timeout, I/O or HTTP error) lands here and shows whatever
				// errMsg holds at that point.
				isSuccess = false;  
		}
		return null;
    }

	protected void onPostExecute(Void unused) {
		// The dialog is dismissed before the callback or toast, so successProc can open new
		// screens without the dialog staying on top.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if ( isSuccess ) {
			successProc.run();
		} else {
			Toast.makeText(activity,errMsg,Toast.LENGTH_SHORT).show();
		}
    }		
	
	/**
	 * After cancel(), AsyncTask calls this instead of onPostExecute, so neither the callback nor
	 * the toast runs.
	 */
	@Override
    protected void onCancelled() {
    }			
}
