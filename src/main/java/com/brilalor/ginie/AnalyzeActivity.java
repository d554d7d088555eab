/*
 * Shows a graph of stored skin measurements for one user, one face position and one attribute over
 * a chosen date range. onCreate wires position toggles and attribute checkboxes that act as
 * single-choice groups, plus date fields that setDate fills and picker dialogs change.
 * clickBtnAnalyze reads those fields, loads a base reading and the measurements from the local
 * database into mBaseData and mListData, then DrawDatas builds a scrollable GraphView whose points
 * open DetailAnalyzeActivity. mHandler takes server replies in two rounds, a measurement list and
 * then a base reading, stores the list rows locally and draws the same graph.
 */
package com.brilalor.ginie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.AnalysisListAsk;
import com.brilalor.ginie.model.AnalysisListRep;
import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AnalyzeActivity extends BaseMenuActivity implements View.OnClickListener {

	private static final int REQUEST_LOGIN = 1;
	/**
	 * Request code passed to startActivityForResult from the graph click callback;
	 * onActivityResult re-runs the query only when this code comes back with
	 * ACTIVITY_PARENT_REFRESH.
	 */
	protected static final int DETAIL_ANALYZEDATA = 10;
	
	ImageView imgLogin;
	DataInfo mBaseData;
	int nCnt;

	/**
	 * Toggle order gives each position its index (0 to 4), which becomes mSelPosNo and also
	 * indexes the position label arrays used when no base reading exists.
	 */
	int mPosChkResIds[] = { R.id.chkPos1, R.id.chkPos2, R.id.chkPos3, R.id.chkPos4, R.id.chkPos5 };
	int mAttrChkResIds[] = { R.id.chkAttrWater, R.id.chkAttrOil, R.id.chkAttrTemp, R.id.chkAttrWrinkles, R.id.chkAttrPore, R.id.chkAttrTone };
	int mSelPosNo = 0;				// 0:이마, ...
	int mSelWhen = 0;				// 0: 화장전. 1:화장후
	int mSelAttrNo = 0;				// 0:수분, 1:유분, 2:온도, 3:주름, 4:모공, 5:톤
	int mTypeNo = 0;				// mTypeArr 에서 얻은 속성 타입 번호
	
	/**
	 * Maps a checkbox index (mSelAttrNo) to the type number used by getPropPercent and
	 * UTILS.BASE_VALUE; e.g. the wrinkles checkbox is index 3, so the type is mTypeArr[3] = 5, and
	 * BASE_VALUE[5] is the wrinkles base value assigned in the fallback code.
	 */
	int mTypeArr[] = { 0, 1, 3, 5, 2, 4 }; 
	/**
	 * Placeholder until setDate replaces it with the current year minus 7; the year dialogs offer
	 * BASE_YEAR through BASE_YEAR + 7.
	 */
	int BASE_YEAR = 2007;		// 기준년도

	/**
	 * Holds the measurements currently drawn; the graph click callback indexes it by point
	 * position, so it must keep the same order as the values array built in DrawDatas.
	 */
	List<DataInfo> mListData = new ArrayList<DataInfo>();
	/**
	 * Tells mHandler which of its two server replies has arrived: false means the measurement
	 * list, true means the base reading.
	 */
	boolean isBaseData = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.analyze); 
		isFinishWhenLogout = true;
		
		// 사용자 정보 세팅
		Intent sIntent = getIntent();
		
		// A missing or non-positive "uno" extra falls back to defaultUno, so mUno always holds a
		// usable user number for the queries below.
		long uno = sIntent.getLongExtra("uno", 0);
		if ( uno > 0 ) {
			mUno = uno;
		} else {
			mUno = defaultUno;
		}
		UserInfo userInfo = getUserInfo(mUno);
		
		TextView userTitle = (TextView) findViewById(R.id.title_user);
		userTitle.setText( getResources().getString(R.string.strUserTitle) + " : " + userInfo.name);
		
		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		
		findViewById(R.id.txtStartYear).setOnClickListener(this);
		findViewById(R.id.txtStartMonth).setOnClickListener(this);
		findViewById(R.id.txtStartDay).setOnClickListener(this);
		findViewById(R.id.txtEndYear).setOnClickListener(this);
		findViewById(R.id.txtEndMonth).setOnClickListener(this);
		findViewById(R.id.txtEndDay).setOnClickListener(this);

		findViewById(R.id.makeupBlock).setVisibility( View.GONE ); // 화장전 후 제거 
		findViewById(R.id.chkMakeupBefore).setOnClickListener(this);
		findViewById(R.id.chkMakeupAfter).setOnClickListener(this);

		mSelPosNo = 0;									// "이마" factor selected
		((ToggleButton) findViewById(mPosChkResIds[0])).setChecked(true);
		for (int i = 0; i < mPosChkResIds.length; i++) {
			ToggleButton chk = ((ToggleButton) findViewById(mPosChkResIds[i]));
			chk.setTag(i);
			// Each click clears every toggle and then checks the clicked one, so exactly one
			// position stays selected.
			chk.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < mPosChkResIds.length; i++) {
						ToggleButton cv = ((ToggleButton) findViewById(mPosChkResIds[i]));
						cv.setChecked(false);
					}
					ToggleButton cv = ((ToggleButton) v);				// "이마, 눈가, ..." check button
					// The toggle has already flipped itself on click, so re-checking it keeps an
					// already selected position from being switched off.
					cv.setChecked(true);
					try {
						// The tag was boxed from the loop index; if the cast fails the previous
						// selection is kept.
						mSelPosNo = (Integer) v.getTag();				// select index
					} catch (Exception e) {
					}
				}
			});
		}
		
		mSelAttrNo = 0;									// "수분" factor selected
		((CheckBox) findViewById(mAttrChkResIds[0])).setChecked(true);
		for (int i = 0; i < mAttrChkResIds.length; i++) {
			CheckBox chk = ((CheckBox) findViewById(mAttrChkResIds[i]));
			chk.setTag(i);
			chk.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < mAttrChkResIds.length; i++) {
						CheckBox cv = ((CheckBox) findViewById(mAttrChkResIds[i]));
						cv.setChecked(false);
					}
					CheckBox cv = ((CheckBox) v);
					cv.setChecked(true);
					try {
						mSelAttrNo = (Integer) v.getTag();
					} catch (Exception e) {
					}
				}
			});
		}

		findViewById(R.id.btnAnalyze).setOnClickListener(this);
		
		// setDate must run here because it sets BASE_YEAR, which the year dialogs read whenever
		// they are opened.
		setMakeupWhen(0);									// 화장전 세팅
		menuSetting();
		setDate();
	}
	
	// set current date in end year-month-day
	private void setDate() {
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		int year = c.get(Calendar.YEAR);
		// Example: if the current year is Y, the year lists run from Y - 7 to Y, so the current
		// year is the last entry.
		BASE_YEAR = year - 7;		// 선택 가능한 연도 목록의 기준년도 계산
		int month = c.get(Calendar.MONTH) + 1;
		int days = c.get(Calendar.DAY_OF_MONTH);

		((TextView) findViewById(R.id.txtEndYear)).setText(String.valueOf(year));
		((TextView) findViewById(R.id.txtEndMonth)).setText(String.valueOf(month));
		((TextView) findViewById(R.id.txtEndDay)).setText(String.valueOf(days));

		// Calendar.add clamps the day to the shorter month, so a 31st becomes the last day of the
		// previous month rather than rolling forward.
		c.add(Calendar.MONTH, -1);
		
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH ) + 1;
		days = c.get(Calendar.DAY_OF_MONTH);

		((TextView) findViewById(R.id.txtStartYear)).setText(String.valueOf(year));
		((TextView) findViewById(R.id.txtStartMonth)).setText(String.valueOf(month));
		((TextView) findViewById(R.id.txtStartDay)).setText(String.valueOf(days));
	}
	
	/**
	 * Keeps the two makeup checkboxes mutually exclusive: 0 checks "before" and any other value
	 * checks "after".
	 */
	private void setMakeupWhen( int sel ) {
		CheckBox chkMakeupBefore = (CheckBox) findViewById(R.id.chkMakeupBefore);
		CheckBox chkMakeupAfter = (CheckBox) findViewById(R.id.chkMakeupAfter);
		if ( sel == 0 ) {
			chkMakeupBefore.setChecked(true);
			chkMakeupAfter.setChecked(false);
		} else {
			chkMakeupBefore.setChecked(false);
			chkMakeupAfter.setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAnalyze:
			clickBtnAnalyze();
			break;
		case R.id.btnMenu:
			slideStart();
			break;
		case R.id.btnHome:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.chkMakeupBefore:
			setMakeupWhen(0);
			break;
		case R.id.chkMakeupAfter:
			setMakeupWhen(1);
			break;
		case R.id.txtStartYear:
			String [ ] startYears = new String[8] ;
			// Eight entries so that index which maps back to BASE_YEAR + which in the listener
			// below.
			for ( int i = 0 ; i < 8 ; i ++) { startYears[i] = String.valueOf ( BASE_YEAR + i); }
			AlertDialog.Builder startYearDlg = new AlertDialog.Builder(this);
			startYearDlg.setItems(startYears, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editYear = (TextView) findViewById(R.id.txtStartYear);
					editYear.setText(String.valueOf(BASE_YEAR + which));
				}
			});
			startYearDlg.show();

			break;
		case R.id.txtStartMonth:
			String [ ] startMonths = new String[12] ;
			for ( int i = 0 ; i < 12 ; i ++) { startMonths[i] = String.valueOf ( i + 1 ); }
			AlertDialog.Builder startMonthDlg = new AlertDialog.Builder(this);
			startMonthDlg.setItems(startMonths, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editMonth = (TextView) findViewById(R.id.txtStartMonth);
					editMonth.setText(String.valueOf(which + 1 ));
				}
			});
			startMonthDlg.show();
			break;
		case R.id.txtStartDay:
			// Offers 1 to 31 for every month; the chosen value is not checked against the selected
			// month here.
			String [ ] startDays = new String[31] ;
			for ( int i = 0 ; i < 31 ; i ++ ) { startDays[i] = String.valueOf ( i + 1 ); }
			AlertDialog.Builder startDayDlg = new AlertDialog.Builder(this);
			startDayDlg.setItems(startDays, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editDay = (TextView) findViewById(R.id.txtStartDay);
					editDay.setText(String.valueOf(which + 1));
				}
			});
			startDayDlg.show();
			break;
		case R.id.txtEndYear:
			String [ ] endYears = new String[8] ;
			for ( int i = 0 ; i < 8 ; i ++) { endYears[i] = String.valueOf ( BASE_YEAR + i); }
			AlertDialog.Builder endYearDlg = new AlertDialog.Builder(this);
			endYearDlg.setItems(endYears, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editYear = (TextView) findViewById(R.id.txtEndYear);
					editYear.setText(String.valueOf(BASE_YEAR + which));
				}
			});
			endYearDlg.show();

			break;
		case R.id.txtEndMonth:
			String [ ] endMonths = new String[12] ;
			for ( int i = 0 ; i < 12 ; i ++ ) { endMonths[i] = String.valueOf ( i + 1 ); }
			AlertDialog.Builder endMonthDlg = new AlertDialog.Builder(this);
			endMonthDlg.setItems(endMonths, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editMonth = (TextView) findViewById(R.id.txtEndMonth);
					editMonth.setText(String.valueOf(which + 1));
				}
			});
			endMonthDlg.show();
			break;
		case R.id.txtEndDay:
			String [ ] endDays = new String[31] ;
			for ( int i = 0 ; i < 31 ; i ++ ) { endDays[i] = String.valueOf ( i + 1 ); }
			AlertDialog.Builder endDayDlg = new AlertDialog.Builder(this);
			endDayDlg.setItems(endDays, new DialogInterface.OnClickListener() {
				// The 'which' argument contains the index position of the selected item
				public void onClick(DialogInterface dialog, int which) {
					TextView editDay = (TextView) findViewById(R.id.txtEndDay);
					editDay.setText(String.valueOf(which + 1));
				}
			});
			endDayDlg.show();
			break;
		}
	}

	// 분석버튼 클릭.
	private void clickBtnAnalyze() {
		// All six date fields hold numeric text set by setDate or the dialogs; an empty field
		// stops the query with a toast before any parsing happens.
		String stYear = ((TextView) findViewById(R.id.txtStartYear)).getText().toString();
		String stMonth = ((TextView) findViewById(R.id.txtStartMonth)).getText().toString();
		String stDay = ((TextView) findViewById(R.id.txtStartDay)).getText().toString();
		String edYear = ((TextView) findViewById(R.id.txtEndYear)).getText().toString();
		String edMonth = ((TextView) findViewById(R.id.txtEndMonth)).getText().toString();
		String edDay = ((TextView) findViewById(R.id.txtEndDay)).getText().toString();

		// 시작 날짜 확인
		if ( stYear.equals("") || stMonth.equals("") || stDay.equals("") ) {
			Toast.makeText(this, R.string.strInputStartDate, Toast.LENGTH_SHORT).show();
			return;
		}
		// 종료 날짜 확인
		if ( edYear.equals("") || edMonth.equals("") || edDay.equals("") ) {
			Toast.makeText(this, R.string.strInputEndDate, Toast.LENGTH_SHORT).show();
			return;
		}
				
		CheckBox chkMakeupBefore = (CheckBox) findViewById(R.id.chkMakeupBefore);
		mSelWhen = 0;
		if (chkMakeupBefore.isChecked()) {
			mSelWhen = 0;
		} else {
			mSelWhen = 1;
		}
		
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The start bound is midnight of the start day, so measurements from the whole start day
		// fall inside the range.
		c.set(Integer.parseInt(stYear), Integer.parseInt(stMonth) - 1, Integer.parseInt(stDay), 0, 0, 0);
		long stMili = c.getTimeInMillis();
		// The end bound is 23:59:59 of the end day, so the whole end day is included; e.g. start
		// and end on the same day cover that full day.
		c.set(Integer.parseInt(edYear), Integer.parseInt(edMonth) - 1, Integer.parseInt(edDay), 23, 59, 59);
		long edMili = c.getTimeInMillis();
		
		date.setYear(Integer.parseInt(stYear));
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		
		// 기준수치 읽기
		mListData = dbAdapter.getDataListByPos( mUno, mSelPosNo, mSelWhen, true, 0, 0);
			// The first row of the base query (flag true, zero range) becomes the reference line;
			// an empty result switches to the fixed defaults and shows a notice naming the
			// position.
			if (mListData.size() > 0) {		// 기준수치가 있는가?
				mBaseData = mListData.get(0);
				//기준수치값이 있을때
				findViewById(R.id.txtDefaultValDesc).setVisibility(View.GONE);
			} else {
				//기준수치값이 없을때.
				String[] labelArr = new String[5];
				labelArr[0] = getResources().getString(R.string.strPosTop);//"이마";
				labelArr[1] = getResources().getString(R.string.strPosEye);//"눈가";
				labelArr[2] = getResources().getString(R.string.strPosSide);//"볼";
				labelArr[3] = getResources().getString(R.string.strPosNose);//"코";
				labelArr[4] = getResources().getString(R.string.strPosBottom);//"목";
				TextView txtDefaultValDesc = (TextView) findViewById(R.id.txtDefaultValDesc);
				txtDefaultValDesc.setText("'" + labelArr[mSelPosNo] + "' " + getResources().getString(R.string.strNoBaseData));
				txtDefaultValDesc.setVisibility(View.VISIBLE);
				
				// Default base values copied from UTILS.BASE_VALUE in the order water, oil, pore,
				// temp, tone, wrinkles, matching the type numbers in mTypeArr.
				mBaseData = new DataInfo();
				mBaseData.water = UTILS.BASE_VALUE[0];
				mBaseData.oil = UTILS.BASE_VALUE[1];
				mBaseData.pore = UTILS.BASE_VALUE[2];
				mBaseData.temp = UTILS.BASE_VALUE[3];
				mBaseData.tone = UTILS.BASE_VALUE[4];
				mBaseData.wrinkles = UTILS.BASE_VALUE[5];
			}
		
		// mBaseData still refers to its own DataInfo, so clearing the base result list does not
		// affect it.
		mListData.clear();
		// Second query uses the selected date range in milliseconds; the adapter is closed only
		// after both reads.
		mListData = dbAdapter.getDataListByPos( mUno, mSelPosNo, mSelWhen, false, stMili, edMili );
		dbAdapter.close();
		
		// Drawing is always done from mListData and mBaseData, so both must be set before this
		// call.
		DrawDatas();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ACTIVITY_PARENT_REFRESH from the detail screen re-runs the query with the current date
		// fields and selections, and redraws the graph.
		if (resultCode == UTILS.ACTIVITY_PARENT_REFRESH
				&& requestCode == DETAIL_ANALYZEDATA) {
			clickBtnAnalyze();
		}
	}

	@Override
	public void onBackPressed() {
		if (menuOut) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/*
	 * 그래프를 그린다.
	 */

	public void DrawDatas() {
		// Labels and values are built in mListData order, so point i on the graph corresponds to
		// mListData.get(i).
		String[] horlabels = new String[mListData.size()];
		float[] values = new float[mListData.size()];

		for (int i = 0; i < mListData.size(); i++) {
			DataInfo item = mListData.get(i);

			Date date = new Date(item.regdate);
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
			// regdate is treated as epoch milliseconds and shown as month-day hour:minute for the
			// x axis.
			horlabels[i] = format.format(date);

			mTypeNo = mTypeArr[mSelAttrNo];
			
			// Each point is the selected attribute of one measurement expressed as a percent
			// through getPropPercent.
			values[i] = item.getPropPercent( mTypeNo);
		}
		
		mTypeNo = mTypeArr[mSelAttrNo];
		// basedata is the user's reference line and normal is the fixed default value for the same
		// attribute, both converted to the same percent scale as the points.
		float basedata = mBaseData.getPropPercent(mTypeNo);
		float normal = UTILS.getPercent(UTILS.BASE_VALUE[mTypeNo], mTypeNo);

		GraphView.Callback onClick = new GraphView.Callback() {

			@Override
			public void callOnClick(int index) {
				// Passes the tapped measurement and the current base reading to the detail screen;
				// a refresh result from it comes back through onActivityResult.
				Intent intent = new Intent(AnalyzeActivity.this, DetailAnalyzeActivity.class);
				intent.putExtra("data", mListData.get(index));
				intent.putExtra("basedata", mBaseData);
				startActivityForResult(intent, DETAIL_ANALYZEDATA);
				overridePendingTransition(0, 0);
			}
		};

		// The axis is drawn in its own view outside the scroller, so it stays visible while the
		// graph scrolls.
		GraphView graphAxisView = new GraphView(this, null, "", null, 0, 0, mTypeNo, null, true);
		LinearLayout layoutAxis = (LinearLayout) findViewById(R.id.layoutAxis);
		layoutAxis.removeAllViews();
		layoutAxis.addView(graphAxisView);
		
		GraphView graphView = new GraphView(this, values, "", horlabels,
				basedata, normal, mTypeNo, onClick, false);
		int  width = (int) graphView.calcWidth();
		
		LinearLayout layoutGraph = (LinearLayout) findViewById(R.id.layoutGraph);
		layoutGraph.removeAllViews();

		View scrollView = findViewById(R.id.scrollView);

		// The graph is never narrower than the scroll view, so a short list still fills the
		// visible area.
		if (scrollView.getWidth() > width) {
			width = scrollView.getWidth();
		}
		final int curWidth = width;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.MATCH_PARENT);

		
		layoutGraph.addView(graphView, layoutParams);
		// Posted so the scroll runs after the new graph is in place; it jumps to the right end,
		// e.g. a 1500 px graph in a 600 px view scrolls to x = 900.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				HorizontalScrollView scView = (HorizontalScrollView) findViewById(R.id.scrollView);
				scView.scrollTo(curWidth - scView.getWidth(), 0);
			}
		});
		
	}
	
	/**
	 * Handles analysis list events in two rounds: the first success fills mListData and requests
	 * the base reading, the second sets mBaseData, saves the list locally and draws.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 서버 연결 실패
			if( msg.what == EventCode.EVENT_ANALYSISLIST_SERVER_ERROR) {
				hideProgress();
				Toast.makeText(AnalyzeActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
				return;
			}

			// 서버 응답 성공
			if( msg.what == EventCode.EVENT_ANALYSISLIST_SUCCESS) {

				// First reply: the measurement list replaces mListData, and the flag routes the
				// next success to the base reading branch.
				if( !isBaseData ) {
					isBaseData = true;
					
					AnalysisListRep rep = (AnalysisListRep)msg.obj;
					mListData.clear();
					rep.xmlParserList(mListData);
					
					AnalysisListAsk ask = new AnalysisListAsk();
					// Asks for the main (ismain "1") analysis of the same user, position and
					// makeup state, with mHandler set as the receiver for the reply.
					ask.setmT("analysis");
					ask.setIsmain("1");
					ask.setUno(String.valueOf(mUno));
					ask.setPartno(String.valueOf(mSelPosNo));
					ask.setStatno(String.valueOf(mSelWhen));
					ask.setQuerystring();
					
					MainApplication.getBookManager().setUIHandler(mHandler);
					MainApplication.getBookManager().requestAnalysisList(ask, true);

					
				} else {
					// Second reply: the progress indicator is hidden here because both rounds are
					// now done.
					hideProgress();
					List<DataInfo> tempData = new ArrayList<DataInfo>();

					AnalysisListRep rep = (AnalysisListRep)msg.obj;
					rep.xmlParserList(tempData);

					if (tempData.size() > 0) {
						
						mBaseData = tempData.get(0);
						findViewById(R.id.txtDefaultValDesc).setVisibility(View.GONE);
					} else {

						
						String[] labelArr = { "이마", "눈가", "볼", "코", "목" };
						TextView txtDefaultValDesc = (TextView) findViewById(R.id.txtDefaultValDesc);
						txtDefaultValDesc.setText("'" + labelArr[mSelPosNo] + "'에 입력된 기준값이 없습니다");
						txtDefaultValDesc.setVisibility(View.VISIBLE);
	
						mBaseData = new DataInfo();
						mBaseData.water = UTILS.BASE_VALUE[0];
						mBaseData.oil = UTILS.BASE_VALUE[1];
						mBaseData.pore = UTILS.BASE_VALUE[2];
						mBaseData.temp = UTILS.BASE_VALUE[3];
						mBaseData.tone = UTILS.BASE_VALUE[4];
						mBaseData.wrinkles = UTILS.BASE_VALUE[5];
					}
					
					// Each fetched measurement is written to the local database, opening and
					// closing a separate adapter for every row.
					for( int i=0; i<mListData.size(); i++) {
						DbAdapter dbAdapter = new DbAdapter(AnalyzeActivity.this);
						dbAdapter.open();
						DataInfo item = mListData.get(i);
						dbAdapter.insertData(item);
						dbAdapter.close();
					}

					
					// Draws using the server list still in mListData and the base reading chosen
					// above.
					DrawDatas();
				}
			}
		}
	};
}
