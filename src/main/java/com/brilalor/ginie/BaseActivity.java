package com.brilalor.ginie;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

public class BaseActivity extends FragmentActivity {

	LoadingDialog mLoadingProgress = null;

	public final static int DIALOG_PROGRESS_WEBVIEW = 1;
	public final static int DIALOG_PROGRESS_MEASURE = 2;

	public Handler mHandlerUsb1;
	public Handler mHandlerUsb2;

	public long mUno = 0;
	public long defaultUno = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getUno(); // 현재 UNO, 기본 UNO를 얻어온다
	}

	/**
	 * Both values come from the "com.brilalor.ginie" preferences and default to 0, nobody signed in
	 * and no default user, when unset. They are read as int, so only values that fit in an int
	 * survive a save and reload.
	 */
	public void getUno() // 현재 UNO, 기본 UNO를 얻어온다
	{
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		mUno = pref.getInt("uno", 0);
		defaultUno = pref.getInt("defaultUno", 0);
	}

	/**
	 * Opens its own database connection and closes it before returning, so the returned UserInfo
	 * is used after the connection is closed.
	 */
	public UserInfo getUserInfo(long uno)
	{
		DbAdapter db = new DbAdapter(this);
		db.open();
		UserInfo userInfo = db.getUserById(uno);
		db.close();
		return userInfo;
	}

	/**
	 * Each call creates a new dialog and replaces the field, so hideProgress only reaches the most
	 * recent one. The transparent background leaves only the dialog content visible.
	 */
	public void showProgress() {
		mLoadingProgress = new LoadingDialog(this);
		mLoadingProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mLoadingProgress.show();
	}

	/**
	 * Does nothing when no dialog is held, and clears the field so a repeated call is a no-op.
	 */
	public void hideProgress() {
		if (mLoadingProgress != null) {
			mLoadingProgress.dismiss();
			mLoadingProgress = null;
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRESS_WEBVIEW: {
            ProgressDialog progress = null;
            dialog = progress = new ProgressDialog(this);
            progress.setMessage(getResources().getString(R.string.strBaseLoading));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            break;
        }
    	case DIALOG_PROGRESS_MEASURE : {
    		ProgressDialog progress = null;
            dialog = progress = new ProgressDialog(this);
            progress.setMessage(getResources().getString(R.string.strDataProcessing));
            progress.setIndeterminate(true);
            break;
    	}
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * 전달받은 파일이 없는 경우 디폴트 사진 로드
	 */
	public Bitmap loadPhoto(String photoFile){
		// The file name is appended straight to the home directory path with no separator added.
		// The bundled default photo is used whenever loading yields null.
		Bitmap bitmap = UTILS.loadImageFromStorage(
				String.format("%s%s", UTILS.getHomeDirPath(), photoFile)
				);
		if (bitmap == null)
		{
			bitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.default_photo);
		}
		return bitmap;
	}
}
