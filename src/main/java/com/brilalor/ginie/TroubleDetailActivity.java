/*
 * Shows one trouble record taken from the launching intent: its photos from the local database
 * drawn as a two-row zigzag timeline, its comment (edited in place), and buttons that depend on
 * the record's state. onCreate reads the record, then loadData fetches its album rows through
 * DbAdapter and showImageData rebuilds every thumbnail, arrow and date from mListData. Tapping a
 * thumbnail opens the album detail screen for a result, and onActivityResult calls loadData again.
 * State 0 allows adding photos and finishing, and any other state offers continue and delete. Two
 * AsyncTask classes send GET requests to the server, and a Handler reacts to server events for the
 * album list and comment registration.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.http.Preference;
import com.brilalor.ginie.model.RegTroubleRep;
import com.brilalor.ginie.model.TroubleAlbumListRep;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.ImageLoader;
import com.brilalor.ginie.util.TroubleAlbumData;
import com.brilalor.ginie.util.TroubleData;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UrlThumbRoundImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Expects a Serializable TroubleData under the "data" extra; its idx keys every database and
 * server call and its state drives which actions are allowed.
 */
public class TroubleDetailActivity extends BaseMenuActivity implements View.OnClickListener {
	/**
	 * Request codes used with startActivityForResult; onActivityResult reloads the album on
	 * RESULT_OK for either code, and also on result code 3 from the detail screen.
	 */
	public static final int REQUEST_MENU_REG_TROUBLEALBUM = 66;
	public static final int REQUEST_MENU_DETAIL_TROUBLEALBUM = 77;
	
	/**
	 * Even-index photos go in mLayoutAlbum1, odd-index photos in mLayoutAlbum2, and
	 * mLayoutAlbumSplit gets one arrow per photo between the two rows.
	 */
	LinearLayout mLayoutAlbum1;
	LinearLayout mLayoutAlbum2;
	LinearLayout mLayoutAlbumSplit;
	/**
	 * Replaced on every loadData; the integer tag on each thumbnail is an index into this list, so
	 * the list handed to the detail screen must be the one the thumbnails were built from.
	 */
	ArrayList<TroubleAlbumData> mListData = new ArrayList<TroubleAlbumData>();
	TroubleData mTroubleData;
	
	EditText mEditComment;
	TextView mTxtComment;
	
	
	UrlThumbRoundImageView mImgStart;
	UrlThumbRoundImageView mImgEnd;
	TextView mTxtPassDays;
	TextView mTxtDateStart;
	TextView mTxtDateEnd;
	public ImageLoader imageSmallLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trouble_detail);
		isFinishWhenLogout = true;
		
		// onCreate dereferences this without a null check, so the caller must always supply the
		// "data" extra.
		mTroubleData = (TroubleData)getIntent().getSerializableExtra("data");

		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		findViewById(R.id.btnTroubleFinish).setOnClickListener(this);
		findViewById(R.id.btnAddPhoto).setOnClickListener(this);
		findViewById(R.id.btnManageContinue).setOnClickListener(this);
		findViewById(R.id.btnTroubleDel).setOnClickListener(this);
		
		mLayoutAlbum1 = (LinearLayout)findViewById(R.id.layoutAlbums1);
		mLayoutAlbum2 = (LinearLayout)findViewById(R.id.layoutAlbums2);
		mLayoutAlbumSplit = (LinearLayout)findViewById(R.id.layoutAlbumsArrow);
		mImgStart = (UrlThumbRoundImageView)findViewById(R.id.imgThumbStart);
		mImgEnd = (UrlThumbRoundImageView)findViewById(R.id.imgThumbEnd);
		mTxtPassDays = (TextView)findViewById(R.id.txtPassdays);
		mTxtDateStart = (TextView)findViewById(R.id.txtStartDate);
		mTxtDateEnd = (TextView)findViewById(R.id.txtEndDate);
		
		menuSetting();
		
		((TextView)findViewById(R.id.txtSubTitle)).setText(mTroubleData.name);
		
		showButtonByState(mTroubleData.state);
		
		mEditComment = (EditText)findViewById(R.id.editComment);
		mTxtComment = (TextView)findViewById(R.id.txtComment);
		mEditComment.setText(mTroubleData.comment);
		mTxtComment.setText(mTroubleData.comment);
		// The comment starts in read mode: only the TextView is shown, and tapping it swaps in the
		// EditText and the save icon.
		mEditComment.setVisibility(View.GONE);
		findViewById(R.id.imgSaveNote).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.txtComment).setOnClickListener(this);
		findViewById(R.id.imgSaveNote).setOnClickListener(this);
		
		imageSmallLoader = new ImageLoader(getApplicationContext(), 50);
		imageSmallLoader.setDefaultId(R.drawable.default_photo);
		
		// Runs last because it needs the views found above and may immediately start the add-photo
		// flow.
		loadData();
	}
	
	/**
	 * Reads the album rows for this trouble from the local database, redraws, and on an empty
	 * album toasts and, while the trouble is still open (state 0), goes straight to addPhoto.
	 */
	private void loadData() {
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		mListData = (ArrayList<TroubleAlbumData>)dbAdapter.getTroubleImgDataList(mTroubleData.idx);
		dbAdapter.close();
		
		showImageData();
		
		if(mListData.size() == 0) {
			Toast.makeText(this, R.string.strTroubleNoPhoto, Toast.LENGTH_SHORT).show();
			if(mTroubleData.state == 0)
				addPhoto();
		}
	}
	
	/**
	 * Rebuilds the whole album view from mListData: photo tiles alternate between the two rows, an
	 * arrow goes in the middle row for each photo, an add-photo tile is appended, and the
	 * start/end thumbnails, dates and elapsed time come from the first and last entries.
	 */
	private void showImageData() {
		// 60dp converted to pixels for the tile size; on a density of 2.0 this is 120 px, and
		// arrows get half that width, 60 px.
		float dp_60 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		
		// Clearing first keeps repeated calls after each reload from stacking duplicate tiles.
		mLayoutAlbum1.removeAllViews();
		mLayoutAlbum2.removeAllViews();
		mLayoutAlbumSplit.removeAllViews();
		
		((TextView)findViewById(R.id.txtAlbumCnt)).setText(
				getResources().getString(R.string.strTroubleAlbum)+" ("+
						mListData.size()+
						getResources().getString(R.string.strUnitCount)+
						")");
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int i=0;
		TroubleAlbumData data;
		
		// Flips on every photo so arrows read down, up, down: photo 0 sits top, arrow down, photo
		// 1 bottom, arrow up, photo 2 top again.
		int direction = 0;
		for(i=0;i<mListData.size();i++) {
			data = mListData.get(i);
			
			View vi = inflater.inflate(R.layout.row_troublealbum, null);
			UrlThumbRoundImageView imgThumb = (UrlThumbRoundImageView)vi.findViewById(R.id.imgThumb);
			TextView txtDate = (TextView)vi.findViewById(R.id.txtDate); 
			
			try {
				// regdate is parsed as epoch milliseconds; a value that fails to parse leaves the
				// date label empty instead of stopping the loop.
				long militimes = Long.parseLong(data.regdate);
				String strDate = UTILS.getDateStringFromUTC(militimes, "MM.dd");
				txtDate.setText(strDate);
			} catch(Exception e) {}
			
			// INVISIBLE rather than GONE keeps the tile layout the same whether or not the photo
			// has a note.
			if(data.comment != null && !data.comment.equals(""))
				vi.findViewById(R.id.imgNote).setVisibility(View.VISIBLE);
			else
				vi.findViewById(R.id.imgNote).setVisibility(View.INVISIBLE);
			
			// The bitmap comes from loadPhoto, given imgurl with an underscore appended.
			imgThumb.setImageBitmap(loadPhoto(data.imgurl+"_"));
			// The plain tag is the list index and the keyed tag is the note icon; mClickListener
			// reads both when the tile is tapped.
			imgThumb.setTag(i);
			imgThumb.setTag(R.string.key_param1, vi.findViewById(R.id.imgNote));
			imgThumb.setOnClickListener(mClickListener);
			
			
			if(i%2 == 0)
				mLayoutAlbum1.addView(vi, new LinearLayout.LayoutParams((int)dp_60, (int)dp_60));
			else
				mLayoutAlbum2.addView(vi, new LinearLayout.LayoutParams((int)dp_60, (int)dp_60));
			
			//화살표 추가
			vi = inflater.inflate(R.layout.row_troublearrow, null);
			ImageView imgArrow = (ImageView)vi.findViewById(R.id.imgThumb);
			if(direction == 0) {
				direction = 1;
				imgArrow.setImageResource(R.drawable.ico_arrow_to_bottom);
			} else {
				direction = 0;
				imgArrow.setImageResource(R.drawable.ico_arrow_to_top);
			}
			mLayoutAlbumSplit.addView(vi, new LinearLayout.LayoutParams((int)(dp_60/2), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		
		// After the loop i equals the photo count, so the add tile lands where the next photo
		// would go: with 3 photos i is 3 and it goes in the bottom row.
		View vi = inflater.inflate(R.layout.row_troublealbum, null);
		UrlThumbRoundImageView imgThumb = (UrlThumbRoundImageView)vi.findViewById(R.id.imgThumb);
		imgThumb.setImageResource(R.drawable.img_addphoto);
		if(i%2 == 0)
			mLayoutAlbum1.addView(vi);
		else
			mLayoutAlbum2.addView(vi);

		// Adding is refused with a toast unless the trouble is in state 0, the same rule as the
		// btnAddPhoto button.
		imgThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTroubleData.state == 0)
					addPhoto();
				else
					Toast.makeText(TroubleDetailActivity.this, R.string.strNoCanAddOrDel, Toast.LENGTH_SHORT).show();
			}
		});
		
		
		// The first and last list entries act as start and end; their tags 0 and size-1 open the
		// detail screen at those positions.
		if(mListData.size() > 0) {
			TroubleAlbumData data2;
			data = mListData.get(0);
			data2 = mListData.get(mListData.size()-1);
			
			mImgStart.setImageBitmap(loadPhoto(data.imgurl+"_"));
			mImgEnd.setImageBitmap(loadPhoto(data2.imgurl+"_"));
			
			mImgStart.setTag(0);
			mImgStart.setOnClickListener(mClickListener);
			
			mImgEnd.setTag(mListData.size()-1);
			mImgEnd.setOnClickListener(mClickListener);
			
			try {
				long militimes1 = Long.parseLong(data.regdate);
				String strDate = UTILS.getDateStringFromUTC(militimes1, "yyyy.MM.dd");
				mTxtDateStart.setText(strDate);
				
				long militimes2 = Long.parseLong(data2.regdate);
				strDate = UTILS.getDateStringFromUTC(militimes2, "yyyy.MM.dd");
				mTxtDateEnd.setText(strDate);
				
				// The elapsed label is only set when the last time is later than the first;
				// otherwise txtPassdays keeps whatever text it had.
				if(militimes2 > militimes1) {
					// Whole hours, split into days and leftover hours: a difference of 93,600,000
					// ms is 26 hours, giving 1 day and 2 hours, and the day part is dropped when
					// it is 0.
					int hours = (int)((militimes2-militimes1)/1000/3600);
					int days = hours/24;
					hours = hours%24;
					
					String str = String.valueOf(hours)+getResources().getString(R.string.strUnitHour)+" ";
					if(days > 0)
						str = String.valueOf(days)+getResources().getString(R.string.strUnitDay)+" "+str;
					
					TextView txtPassDays = (TextView)findViewById(R.id.txtPassdays);
					txtPassDays.setText(str+getResources().getString(R.string.strTroublePassdays));
				}
				
			} catch(Exception e) {}
			
		} else {
			// With no photos the summary falls back to default images and blank dates.
			mImgStart.setImageResource(R.drawable.default_photo);
			mImgEnd.setImageResource(R.drawable.default_photo);
			mTxtDateStart.setText("");
			mTxtDateEnd.setText("");
		}
		
		moveToScrollLast();
	}
	
	/**
	 * Posting defers the scroll until after the new children are laid out; scrolling right away
	 * would use the old content width and not reach the newest photo.
	 */
	private void moveToScrollLast() {
		final HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.scrollView);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {
		Intent intent;
		
		switch(arg0.getId()) {
		case R.id.btnMenu:
			slideStart();
			break;
		case R.id.btnHome:
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
        	overridePendingTransition(0,0);
			break;
		// Switches the comment into edit mode, focuses the field and asks the input method to show
		// the keyboard.
		case R.id.txtComment:
			mTxtComment.setVisibility(View.GONE);
			mEditComment.setVisibility(View.VISIBLE);
			findViewById(R.id.imgSaveNote).setVisibility(View.VISIBLE);
			
			mEditComment.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditComment, 0);
			break;
		case R.id.imgSaveNote:
			saveComment();
			break;
		case R.id.btnAddPhoto:
			if(mTroubleData.state == 0) {
				addPhoto();
			} else {
				Toast.makeText(this, R.string.strNoCanAddOrDel, Toast.LENGTH_SHORT).show();
			}
			break;
		// Both buttons toggle the state, 1 - state turning 0 into 1 and 1 into 0, save the record
		// locally, and swap the visible buttons.
		case R.id.btnTroubleFinish:
		case R.id.btnManageContinue:
			showProgress();
			mTroubleData.state =  1 - mTroubleData.state;
			
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();
			dbAdapter.insertTroubleData(mTroubleData);
			dbAdapter.close();
			
			showButtonByState(mTroubleData.state);
			hideProgress();
			break;
		case R.id.btnTroubleDel:
			// Not cancelable, so the user must answer; Yes deletes the local record by idx and
			// returns to a fresh list screen, No only closes the dialog.
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(TroubleDetailActivity.this);
			alert_confirm.setMessage(R.string.strConfirmDelete).setCancelable(false).setPositiveButton(R.string.strYes,
			        new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	DbAdapter dbAdapter = new DbAdapter(TroubleDetailActivity.this);
			        		dbAdapter.open();
			        		dbAdapter.deleteTroubleData(mTroubleData.idx);
			        		dbAdapter.close();
			        		Intent intent = new Intent(TroubleDetailActivity.this, TroubleListActivity.class);
			        		startActivity(intent);
			        		finish();
			        		overridePendingTransition(0,0);
			            }
			        }).setNegativeButton(R.string.strNo,
			        new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                return;
			            }
			        });
			AlertDialog alert = alert_confirm.create();
			alert.show();
			break;
		}
	}
	
	/**
	 * Copies the edited text into mTroubleData, saves the whole record through insertTroubleData,
	 * and returns to read mode with the new text shown.
	 */
	private void saveComment() {
		String strComment = mEditComment.getText().toString();
		mTroubleData.comment = strComment;
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		dbAdapter.insertTroubleData(mTroubleData);
		dbAdapter.close();

		mTxtComment.setVisibility(View.VISIBLE);
		mEditComment.setVisibility(View.GONE);
		mTxtComment.setText(mEditComment.getText().toString());
		findViewById(R.id.imgSaveNote).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Opens the photo registration screen only when an attached USB device has either accepted
	 * vendor ID and the expected product ID; otherwise a two-line toast is shown and nothing
	 * starts.
	 */
	private void addPhoto() {
		boolean mConnect = false;
		
		UsbManager mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> iter = deviceList.values().iterator();
		
		UsbDevice device = null;
		while (iter.hasNext()) {
			device = iter.next();

			if((device.getVendorId() == UTILS.DEVICE_VENDOR_ID || device.getVendorId() == UTILS.DEVICE_VENDOR_ID1 ) && device.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
				Log.e("deviceName", device.getDeviceName());
				mConnect=true;
				break;
			}
		}
		
		if(mConnect) {
			Intent intent = new Intent(this, RegTroubleAlbumActivity.class);
			// The trouble idx is sent as a String under "tno"; the result comes back to
			// onActivityResult as REQUEST_MENU_REG_TROUBLEALBUM.
			intent.putExtra("tno", String.valueOf(mTroubleData.idx));
			startActivityForResult(intent, REQUEST_MENU_REG_TROUBLEALBUM);
			overridePendingTransition(R.anim.appear_from_left, 0);
		} else
			Toast.makeText(this,
					getResources().getString(R.string.strDeviceDisconnectOtherStart1)+
					"\n"+
					getResources().getString(R.string.strDeviceDisconnectOtherStart2),
					Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * State 0 shows finish and add-photo; any other value shows continue and delete, so exactly
	 * one pair is visible.
	 */
	private void showButtonByState(int state) {
		if(state == 0) {
			findViewById(R.id.btnTroubleFinish).setVisibility(View.VISIBLE);
			findViewById(R.id.btnAddPhoto).setVisibility(View.VISIBLE);
			
			findViewById(R.id.btnManageContinue).setVisibility(View.GONE);
			findViewById(R.id.btnTroubleDel).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnTroubleFinish).setVisibility(View.GONE);
			findViewById(R.id.btnAddPhoto).setVisibility(View.GONE);
			
			findViewById(R.id.btnManageContinue).setVisibility(View.VISIBLE);
			findViewById(R.id.btnTroubleDel).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * With the slide menu out, the base class handles back; otherwise the list screen is started
	 * anew and this one finished.
	 */
	@Override
	public void onBackPressed() {
		if(menuOut) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, TroubleListActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// All three accepted outcomes do the same thing: reread the album from the database and
		// redraw.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MENU_REG_TROUBLEALBUM) {
			loadData();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MENU_DETAIL_TROUBLEALBUM) {
			loadData();
		} else if (resultCode == 3 && requestCode == REQUEST_MENU_DETAIL_TROUBLEALBUM) {
			loadData();
		}
	}
	
	/**
	 * Opens the album detail screen with the full list, the tapped index and the current state;
	 * the note icon of the tapped tile is kept in mSelView.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mSelView = (View)v.getTag(R.string.key_param1);
			int idx = (Integer)v.getTag();
			Intent intent = new Intent(TroubleDetailActivity.this, TroubleAlbumDetailActivity.class);
			intent.putExtra("data", mListData);
			intent.putExtra("idx", idx);
			intent.putExtra("state", mTroubleData.state);
			startActivityForResult(intent, REQUEST_MENU_DETAIL_TROUBLEALBUM);
			overridePendingTransition(R.anim.appear_zoom_in, 0);
		}
	};
	
	View mSelView = null;
	
	
	/**
	 * Deletes the trouble on the server with a GET of mT=deltrouble and the idx; on success it
	 * opens a fresh list screen and finishes, otherwise it shows a save-failed toast.
	 */
	private class DeletingTrouble extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;
		boolean isSuccess = false;
		
		@Override
		protected void onPreExecute() {
			// The non-cancelable dialog blocks input until onPostExecute dismisses it on the main
			// thread.
			dialog = new ProgressDialog(TroubleDetailActivity.this);
			dialog.setMessage(getString(R.string.strProcessing));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... imgType) {
			try {
				String mQueryString = "";
				mQueryString+="mT=deltrouble&";
				mQueryString+="idx="+String.valueOf(mTroubleData.idx);
				
				URL url = new URL(Preference.getProtocol(), Preference.getServer(), Preference.getPort(), "/msg/?"+mQueryString);
				HttpURLConnection httpURLCon = (HttpURLConnection)url.openConnection();
				
				httpURLCon.setRequestMethod("GET");
				// Only the connect timeout is set, at 3000 ms.
				httpURLCon.setConnectTimeout(3000);
				httpURLCon.setUseCaches(false);
				httpURLCon.setDoInput(true);
				httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				httpURLCon.setDoOutput(false);
				
				httpURLCon.connect();
				// The whole response body is read line by line as UTF-8 and rejoined with
				// newlines.
				BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
		        StringBuffer buff = new StringBuffer();
		        String line;
		        while ((line = bf.readLine()) != null) {
		            buff.append(line).append("\n");
		        }
		        String result = buff.toString();
		        Log.e("Test", "result2 = " + result);
		        
		        // Success means only that the body contains the literal <code>Y</code>; any other
		        // body, or any exception below, counts as failure.
		        if(result != null && result.contains("<code>Y</code>"))
		        	isSuccess = true;
		        else
		        	isSuccess = false;
			} catch (Exception e) {
				isSuccess = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			
			if (isSuccess) {
				Intent intent = new Intent(TroubleDetailActivity.this, TroubleListActivity.class);
	    		startActivity(intent);
	    		finish();
	    		overridePendingTransition(0,0);
			} else
				Toast.makeText(TroubleDetailActivity.this, R.string.strSaveFailed, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onCancelled() { }
	}
	
	/**
	 * Asks the server to switch the trouble to the opposite state, sending state=1 when it is 0
	 * and state=0 otherwise; the local state and buttons change only after a successful reply.
	 */
	private class EndTroubling extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;
		boolean isSuccess = false;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TroubleDetailActivity.this);
			dialog.setMessage(getString(R.string.strProcessing));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... imgType) {
			try {
				String mQueryString = "";
				mQueryString+="mT=endtrouble&";
				// The trailing ampersand joins the state parameter appended next.
				mQueryString+="idx="+String.valueOf(mTroubleData.idx)+"&";
				
				if(mTroubleData.state == 0)
					mQueryString+="state=1";
				else
					mQueryString+="state=0";
				
				URL url = new URL(Preference.getProtocol(), Preference.getServer(), Preference.getPort(), "/msg/?"+mQueryString);
				HttpURLConnection httpURLCon = (HttpURLConnection)url.openConnection();
				
				httpURLCon.setRequestMethod("GET");
				httpURLCon.setConnectTimeout(3000);
				httpURLCon.setUseCaches(false);
				httpURLCon.setDoInput(true);
				httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				httpURLCon.setDoOutput(false);
				
				httpURLCon.connect();
				BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
		        StringBuffer buff = new StringBuffer();
		        String line;
		        while ((line = bf.readLine()) != null) {
		            buff.append(line).append("\n");
		        }
		        String result = buff.toString();
		        Log.e("Test", "result2 = " + result);
		        
		        if(result != null && result.contains("<code>Y</code>"))
		        	isSuccess = true;
		        else
		        	isSuccess = false;
			} catch (Exception e) {
				isSuccess = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			
			if (isSuccess) {
				// Mirrors the value sent in doInBackground, so the local state ends up matching
				// what the server was asked to store.
				if(mTroubleData.state == 0) {
					mTroubleData.state = 1;
					showButtonByState(1);
				} else {
					mTroubleData.state = 0;
					showButtonByState(0);
				}
			} else
				Toast.makeText(TroubleDetailActivity.this, R.string.strSaveFailed, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onCancelled() { }
	}
	
	// 11011/11000: album list error/result, 10011/10000: comment registration error/result
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == EventCode.EVENT_TROUBLEALBUMLIST_SERVER_ERROR) {
				hideProgress();
				Toast.makeText(TroubleDetailActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
			} else if(msg.what == EventCode.EVENT_TROUBLEALBUMLIST_SUCCESS) {
				hideProgress();
				TroubleAlbumListRep rep = (TroubleAlbumListRep)msg.obj;
				// The response parser is handed mListData, and the view is then redrawn from that
				// list with the same empty-album handling as loadData.
				rep.xmlParserList(mListData, TroubleDetailActivity.this);
				
				showImageData();
				
				if(mListData.size() == 0) {
					Toast.makeText(TroubleDetailActivity.this, R.string.strTroubleNoPhoto, Toast.LENGTH_SHORT).show();
					if(mTroubleData.state == 0)
						addPhoto();
				}
				
			} else if(msg.what == EventCode.EVENT_REGTROUBLE_SERVER_ERROR) {
				hideProgress();
				Toast.makeText(TroubleDetailActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
			} else if(msg.what == EventCode.EVENT_REGTROUBLE_SUCCESS) {
				hideProgress();
				RegTroubleRep rep = (RegTroubleRep)msg.obj;
				// Only the code "Y" returns the comment to read mode; any other code shows the
				// server's error message and leaves the editor open.
				if(rep.getCode().toString().equals("Y")) {
					mTxtComment.setVisibility(View.VISIBLE);
					mEditComment.setVisibility(View.GONE);
					mTxtComment.setText(mEditComment.getText().toString());
					findViewById(R.id.imgSaveNote).setVisibility(View.INVISIBLE);
				} else {
					Toast.makeText(TroubleDetailActivity.this, rep.getErrormsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

}
