/*
 * A form that records a trouble entry in the local database. The user types a name and a comment,
 * picks a category from a list dialog and picks a date from a date picker; the date starts at
 * today. The register button checks the input, inserts a TroubleData row through DbAdapter and
 * returns that row, with its new idx, to the caller under "data". mCateNo and the
 * mYear/mMonth/mDay fields are shared between the dialogs and the register handler. mHandler
 * returns a server-side registration result in the same "data" shape.
 */
package com.brilalor.ginie;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.RegTroubleRep;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleData;
import com.brilalor.ginie.util.UTILS;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RegTroubleActivity extends BaseActivity implements View.OnClickListener {

	EditText mEditName;
	EditText mEditComment;
	TextView mTxtCate;
	TextView mTxtDate;

	/**
	 * These arrays are filled by loadCategory and read in step: label i is shown in the picker,
	 * and mCateNos[i] is the number stored for it, which is simply i.
	 */
	String[] mCateLabels;
	int[] mCateNos;
	/**
	 * -1 means no category has been chosen yet; the register button will not save while this is
	 * negative.
	 */
	int mCateNo = -1;

	/**
	 * This is the currently selected date, with mMonth zero-based as Calendar and DatePickerDialog
	 * use it. It is seeded with today and is the picker's starting date.
	 */
	int mYear;
	int mMonth;
	int mDay;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x40000000));
		setContentView(R.layout.reg_trouble);

		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.btnReg).setOnClickListener(this);
		findViewById(R.id.layoutCate).setOnClickListener(this);
		findViewById(R.id.textDate).setOnClickListener(this);

		mEditName = (EditText) findViewById(R.id.editName);
		mEditComment = (EditText) findViewById(R.id.editComment);
		mTxtCate = (TextView) findViewById(R.id.textCate);
		mTxtDate = (TextView) findViewById(R.id.textDate);

		// A positive "uno" extra sets the owner of the new entry; a missing or zero extra falls
		// back to defaultUno.
		long uno = getIntent().getLongExtra("uno", 0);
		if ( uno > 0 ) {
			mUno = uno;
		} else {
			mUno = defaultUno;
		}

		// Both calls come after the views are bound, because initCanlendar writes today's text
		// into mTxtDate.
		loadCategory();
		initCanlendar();
	}

	private void initCanlendar(){
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// The pattern gives a four-digit year, two-digit month and two-digit day joined by dots;
		// this text is what gets saved as regdate.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		String strDate = dateFormat.format(c.getTime());
		mTxtDate.setText(strDate);
	}

	private void loadCategory() {
		mCateLabels = new String[UTILS.troubleCates.length];
		mCateNos = new int[UTILS.troubleCates.length];
		for(int i=0;i<UTILS.troubleCates.length;i++){
			// Each entry of UTILS.troubleCates is a string resource id, resolved here to the label
			// shown in the picker.
			mCateLabels[i] = getResources().getString(UTILS.troubleCates[i]);
			mCateNos[i]=i;
		}
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.imgClose ) {
			finish();
			overridePendingTransition(0, R.anim.disappear_to_left);
		} else if ( v.getId() == R.id.btnReg) {
			String name = mEditName.getText().toString();
			String note = mEditComment.getText().toString();
			String date = mTxtDate.getText().toString();

			// The checks run in order and only the first failing one shows a toast; nothing is
			// written until all of them pass.
			if ( name.equals("") ) {
				Toast.makeText(this, R.string.strInputTroubleName, Toast.LENGTH_SHORT).show();
			} else if ( mCateNo < 0 ) {
				Toast.makeText(this, R.string.strInputTroubleCate, Toast.LENGTH_SHORT).show();
			} else if ( date.equals("") ) {
				Toast.makeText(this, R.string.strInputTroubleDate, Toast.LENGTH_SHORT).show();
			} else {
				TroubleData info = new TroubleData();
				info.idx = 0L;
				info.uno = mUno;
				info.name = name;
				// The category number is stored as text, for example position 2 becomes "2".
				info.cateno = String.valueOf(mCateNo);
				info.comment = note;
				info.regdate = date;
				info.state = 0;
				// insertTroubleData returns the new row's id, which replaces the placeholder 0, so
				// the caller receives the stored idx.
				DbAdapter dbAdapter = new DbAdapter(this);
				dbAdapter.open();
				info.idx = dbAdapter.insertTroubleData(info);
				dbAdapter.close();

				Intent intent = new Intent();
				intent.putExtra("data", info);
				setResult(RESULT_OK, intent);

				finish();
				overridePendingTransition(0, R.anim.disappear_to_left);
			}
		} else if ( v.getId() == R.id.layoutCate ) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			// which is the tapped row; it indexes both arrays, so the shown label and the stored
			// number always match.
			dlg.setItems(mCateLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTxtCate.setText(mCateLabels[which]);
					mCateNo = mCateNos[which];
				}
			});
			dlg.show();
		} else if ( v.getId() == R.id.textDate ) {
			DatePickerDialog dpd =  new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					// Setting and reading back through Calendar keeps the fields and the text in
					// step; month index 2 is formatted as "03", because MM is one-based while
					// Calendar months are zero-based.
					c.set(year, monthOfYear, dayOfMonth);
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
					String strDate = dateFormat.format(c.getTime());
					mTxtDate.setText(strDate);
				}
			}, mYear, mMonth, mDay);
			dpd.show();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.disappear_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK and ACTIVITY_FINISH_CODE from a child screen are passed on to this screen's
		// caller, and this screen closes without animation.
		if ( resultCode == RESULT_OK ) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
		} else if ( resultCode == UTILS.ACTIVITY_FINISH_CODE ) {
			setResult(UTILS.ACTIVITY_FINISH_CODE);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * This handler receives a server registration result. On code "Y" it returns the server's idx
	 * plus the typed name and comment to the caller, as the local save does; any other code shows
	 * the server's error text and keeps the form open.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == EventCode.EVENT_REGTROUBLE_SERVER_ERROR) {
				hideProgress();
				Toast.makeText(RegTroubleActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
			} else if (msg.what == EventCode.EVENT_REGTROUBLE_SUCCESS) {
				hideProgress();
				RegTroubleRep rep = (RegTroubleRep) msg.obj;
				if ( rep.getCode().toString().equals("Y") ) {
					Intent intent = new Intent();
					String idx = rep.getIdx().toString();
					TroubleData data = new TroubleData();
					// The idx arrives as text; parseInt throws NumberFormatException if it is not
					// a decimal integer.
					data.idx = Integer.parseInt(idx);
					data.comment = mEditComment.getText().toString();
					data.name = mEditName.getText().toString();
					intent.putExtra("data", data);
					setResult(RESULT_OK, intent);

					finish();
					overridePendingTransition(0, R.anim.disappear_to_left);
				} else {
					Toast.makeText(RegTroubleActivity.this, rep.getErrormsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
