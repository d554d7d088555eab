/*
 * Shows one photo entry from a list passed in the intent, with its comment, date and a square mask
 * over the image, and lets the user page through entries, edit the comment or delete the entry.
 * mIdx selects the entry from mListData, and loadData must run after each change to it to refresh
 * mData and the views. Comment saves and deletions go to the database through DbAdapter. Closing
 * returns result code 3 with the shown entry, while a deletion returns RESULT_OK with no data.
 */
package com.brilalor.ginie;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleAlbumData;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UrlThumbRoundImageView;

import java.util.ArrayList;

public class TroubleAlbumDetailActivity extends BaseActivity implements View.OnClickListener {

	EditText mEditComment;
	TextView mTxtComment;
	UrlThumbRoundImageView mImgCamera;
	ImageView mImgMask;
	ArrayList<TroubleAlbumData> mListData;
	TroubleAlbumData mData;
	Integer mIdx;
	/**
	 * A value of 1, which is also the default when the intent has no "state" extra, disables the
	 * delete button.
	 */
	int mState=0;
	
	
    // Polls until the mask view is laid out, then makes it square using the smaller side
    private Handler mhandlerWidth = new Handler()
    {
    	@Override   
    	public void handleMessage(Message msg)   
    	{ 
        	// The width is 0 until layout has run, so the handler re-posts itself every 100 ms
        	// until it is positive.
        	int wid = mImgMask.getWidth();
        	if (wid > 0)
        	{
        		// Drops any other queued polls, since loadData posts a new one on each page
        		// change.
        		mhandlerWidth.removeMessages(0);
        		
        		int hei = mImgMask.getHeight();
        		// For a 300x240 view the mask becomes 240x240.
        		if(wid>hei) wid=hei;

        		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mImgMask .getLayoutParams();    
            	params.width  = wid;
            	params.height = wid;
            	mImgMask.setLayoutParams(params);
        	}
        	else
        		mhandlerWidth.sendEmptyMessageDelayed(0, 100);
    	}
    };
    				
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x40000000));

		setContentView(R.layout.troublealbum_detail);
		
		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.txtComment).setOnClickListener(this);
		findViewById(R.id.imgSaveNote).setOnClickListener(this);
		findViewById(R.id.imgGoArrow).setOnClickListener(this);
		findViewById(R.id.imgBackArrow).setOnClickListener(this);
		
		mEditComment = (EditText)findViewById(R.id.editComment);
		mImgCamera = (UrlThumbRoundImageView)findViewById(R.id.imgCamera);
		mImgMask = (ImageView)findViewById(R.id.imgCameraMask);
		mTxtComment = (TextView)findViewById(R.id.txtComment);
		
		mListData = (ArrayList<TroubleAlbumData>)getIntent().getSerializableExtra("data");
		// loadData expects this index to lie inside the list, so the list must not be empty.
		mIdx = getIntent().getIntExtra("idx", 0);
		mState = getIntent().getIntExtra("state", 1);
		if(mState==1)
		{
			findViewById(R.id.btnDelete).setBackgroundResource(R.drawable.button_back_p);
			findViewById(R.id.btnDelete).setEnabled(false);
		}
		
		loadData();
	}
	
	private void loadData()
	{
		mData = mListData.get(mIdx);
		
		// The arrows hide at the ends: with 3 entries, index 0 hides the back arrow and index 2
		// hides the forward arrow.
		findViewById(R.id.imgBackArrow).setVisibility(mIdx>0? View.VISIBLE: View.INVISIBLE);
		findViewById(R.id.imgGoArrow).setVisibility(mIdx<mListData.size()-1? View.VISIBLE: View.INVISIBLE);
		
		mEditComment.setText(mData.comment);
		mTxtComment.setText(mData.comment);
		// Each load returns to read-only mode, so unsaved text in the edit box is dropped when
		// paging.
		mEditComment.setVisibility(View.GONE);
		mTxtComment.setVisibility(View.VISIBLE);
		findViewById(R.id.imgSaveNote).setVisibility(View.INVISIBLE);
		
		try
		{
			// If regdate does not parse as a long, the date view keeps whatever text it showed
			// before.
			String strDate = UTILS.getDateStringFromUTC(Long.parseLong(mData.regdate), "yyyy-MM-dd");
			((TextView)findViewById(R.id.txtDate)).setText(strDate);
		}
		catch (Exception e)
		{}
		
		mImgCamera.setImageBitmap(loadPhoto(mData.imgurl));
		mhandlerWidth.sendEmptyMessageDelayed(0, 100);
	}
	
	@Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    }
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.imgClose)
		{
			Intent intent = new Intent();
			intent.putExtra("data", mData);
			// Code 3 hands the shown entry, with any saved comment, back to the caller.
			setResult(3, intent);
			finish();
			overridePendingTransition(0, R.anim.disappear_zoom_out);
		}
		else if(v.getId()==R.id.btnDelete)
		{
			UTILS.confirm(  
					getResources().getString(R.string.strConfirmDelete), 
					TroubleAlbumDetailActivity.this, 
					new Runnable() 
			{  
				public void run() 
				{  
					DbAdapter dbAdapter = new DbAdapter(TroubleAlbumDetailActivity.this);
					dbAdapter.open();
					// The row is deleted by the entry's own idx field, not by its position in the
					// list.
					dbAdapter.deleteTroubleAlbumData( mListData.get(mIdx).idx );
					dbAdapter.close();
					
					// intValue makes this remove(int), removing by position; passing the Integer
					// would call remove(Object) instead.
					mListData.remove(mIdx.intValue());
					TroubleAlbumDetailActivity.this.setResult(RESULT_OK);
					TroubleAlbumDetailActivity.this.finish();
					overridePendingTransition(0, R.anim.disappear_to_left);
				}
			});
		}	
		else if(v.getId()==R.id.btnClose)
		{
			Intent intent = new Intent();
			intent.putExtra("data", mData);
			setResult(3, intent);
			finish();
			overridePendingTransition(0, R.anim.disappear_zoom_out);
		}
		else if(v.getId()==R.id.txtComment)
		{
			mTxtComment.setVisibility(View.GONE);
			mEditComment.setVisibility(View.VISIBLE);
			// Focus is set before showing the soft keyboard so that the keyboard targets the edit
			// box.
			mEditComment.requestFocus();
			findViewById(R.id.imgSaveNote).setVisibility(View.VISIBLE);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditComment, 0);
		}
		else if(v.getId()==R.id.imgSaveNote)
		{
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();
			// The comment is copied into mData before the database call, so the stored entry holds
			// the new text.
			mData.comment = mEditComment.getText().toString();
			dbAdapter.insertTroubleImgData(mData);
			dbAdapter.close();
			
			mTxtComment.setVisibility(View.VISIBLE);
			mEditComment.setVisibility(View.GONE);
			mTxtComment.setText( mEditComment.getText().toString() );
			mData.comment = mEditComment.getText().toString();
			findViewById(R.id.imgSaveNote).setVisibility(View.INVISIBLE);
		}
		else if(v.getId()==R.id.imgGoArrow)
		{
			// Repeats the bound check that the arrow visibility already expresses, so a click at
			// the last entry does nothing.
			if(mIdx<mListData.size()-1)
			{
				mIdx++;
				loadData();
			}
		}
		else if(v.getId()==R.id.imgBackArrow)
		{
			if(mIdx>0)
			{
				mIdx--;
				loadData();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back behaves like the close buttons, returning code 3 with the shown entry.
		Intent intent = new Intent();
		intent.putExtra("data", mData);
		setResult(3, intent);
		finish();
		overridePendingTransition(0, R.anim.disappear_zoom_out);
	}
}
