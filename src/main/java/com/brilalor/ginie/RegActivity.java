/*
 * Runs the sign-up screen. It collects an email address from two fields, a password and its
 * confirmation, a sex and a birthday. onClick checks the fields in a fixed order and shows only
 * the first problem in the alert line. When every check passes, it builds a RegAsk, shows the
 * progress spinner and hands the request to the book manager with mHandler set as the reply
 * handler. When a reply with code "Y" arrives, mHandler saves the user number, id and password to
 * the app's private preferences and opens MainActivity. Small list dialogs fill in the email
 * domain, the month and the day.
 */
package com.brilalor.ginie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.RegAsk;
import com.brilalor.ginie.model.RegRep;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegActivity extends BaseMenuActivity implements View.OnClickListener {

	/**
	 * The single place where every validation message and server error is shown.
	 */
	TextView mTextStatus;
	
	/**
	 * The dialog opened by imgSpin lists these suffixes, and the tapped index selects the entry
	 * copied into the domain field.
	 */
	String[] EMAIL_SUFFIX = {"naver.com", "gmail.com", "yahoo.co.kr", "yahoo.com", "hotmail.com", 
								"hanmir.com", "empal.com", "hitel.net", "kebi.com", "netian.com", 
								"nate.com", "dreamwiz.com", "orgio.net", "korea.com", "hanmail.net",
								"wail.co.kr", "lycos.co.kr", "chol.com", "intizen.com", "freechal.com"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this line has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.reg_info);
        
        findViewById(R.id.btnHome).setOnClickListener(this);        
        findViewById(R.id.btnReg).setOnClickListener(this);
        findViewById(R.id.imgSpin).setOnClickListener(this);
        findViewById(R.id.chkMale).setOnClickListener(this);
        findViewById(R.id.chkFemale).setOnClickListener(this);
        // Tapping the month or day field opens the same picker as its spin image, so both views
        // share one branch in onClick.
        findViewById(R.id.editMonth).setOnClickListener(this);
        findViewById(R.id.editDay).setOnClickListener(this);
        findViewById(R.id.imgSpinMonth).setOnClickListener(this);
        findViewById(R.id.imgSpinDay).setOnClickListener(this);
        
        mTextStatus = (TextView) findViewById(R.id.txtAlert);
        
        CheckBox chkMale = (CheckBox) findViewById(R.id.chkMale);
        // Male is preselected so that a sex value exists even if the user never taps a box. The
        // chkMale and chkFemale branches keep exactly one box checked.
        chkMale.setChecked(true);
        
        findViewById(R.id.btnMenu).setOnClickListener(this);
        menuSetting();
    }
    
    public void showAlert( String strAlert ){ 
    	mTextStatus.setText(strAlert);
    }
    
    public void showAlert( int resid ){
    	mTextStatus.setText( getResources().getString(resid) );
    }

    /**
     * Created on the main thread, so replies run on the UI thread. Both events hide the progress
     * spinner that was shown before requestReg.
     */
    private Handler mHandler = new Handler() {        
        @Override
        public void handleMessage(Message msg) {
        	if ( msg.what == EventCode.EVENT_REG_SERVER_ERROR )
            {
            	hideProgress();
        		showAlert(R.string.strServerConnectError);
            }
            else if( msg.what == EventCode.EVENT_REG_SUCCESS ){
            	hideProgress();
                RegRep regrep = (RegRep)msg.obj;
            	
                // Only the code "Y" counts as success. Any other code shows the server's error
                // text.
                if( regrep.getCode().toString().equals("Y") ){
                	
                	try{
		                // 등록성공시
	                	EditText editId1 = (EditText) findViewById(R.id.editEmail1);
	                	EditText editId2 = (EditText) findViewById(R.id.editEmail2);
	                	EditText editPasswd = (EditText) findViewById(R.id.editPasswd);
	                	
		                // The id and password are read again from the fields as they are now,
		                // rather than from the request that was sent.
		                String strId = editId1.getText().toString() + "@" + editId2.getText().toString(); 
		                String strPasswd = editPasswd.getText().toString(); 
		                
		                SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		        		SharedPreferences.Editor editor = pref.edit();
		        		// If the user number is not an integer, parseInt throws before commit
		        		// runs. The catch then shows the error text and returns, so nothing is
		        		// saved and the screen stays open.
		        		editor.putInt("uno", Integer.parseInt(regrep.getUno()));
		        		editor.putString("id", strId);
		        		editor.putString("passwd", strPasswd);
		        		editor.commit();
                	}catch(Exception e){
                		showAlert(regrep.getErrormsg());
                		return;
                	}
                	
                	// Reached only after the preferences were committed.
                	Toast.makeText(RegActivity.this, R.string.strLoginCongratulation, Toast.LENGTH_SHORT).show();
                	
                	Intent intent = new Intent(RegActivity.this, MainActivity.class);
    				startActivity(intent);
    				finish();
                	// Passing 0 for both animations switches off the screen transition.
                	overridePendingTransition(0, 0);   				                	                
                	
                }else{
                	showAlert( regrep.getErrormsg() );
                }
            }        	
        }
    };

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btnFinish ) {			
			Intent intent = new Intent("finish");
			sendBroadcast(intent);	
	    	finish();
	    	overridePendingTransition(0, 0);
			}
		else if ( v.getId() == R.id.btnReg ) {

			// 등록
		    TelephonyManager  mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		    String mTelPhone = mTelephonyMgr.getLine1Number();
		    // getLine1Number can return null. A null or empty number becomes the fixed digits
		    // below, so the request always carries a phone value.
		    if( mTelPhone == null ){ mTelPhone = ""; }
		    if( mTelPhone.equals("") ){ mTelPhone = "01011112222"; }

	    	EditText editId1 = (EditText) findViewById(R.id.editEmail1);
        	EditText editId2 = (EditText) findViewById(R.id.editEmail2);
        	EditText editPasswd = (EditText) findViewById(R.id.editPasswd);
        	EditText editConfirm = (EditText) findViewById(R.id.editConfirm);
					    	
            // [1] 아이디 정보 등록하기
            String  strId = editId1.getText().toString() + "@" + editId2.getText().toString(); 
            String	strPasswd = editPasswd.getText().toString(); 
            String	strConfirm = editConfirm.getText().toString();

            // [1.1] 아이디 입력 여부 체크하기
            if( editId1.getText().toString().trim().equals("") || editId2.getText().toString().trim().equals("") ){
            	showAlert(R.string.strInputEmail);
            }
            //  == 정상 이메일 체크
            else if( editId2.getText().toString().indexOf(".") < 0 ){
            	showAlert(R.string.strWrongEmail);
            }
            else {
            	Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            	Matcher matcher = pattern.matcher(strId);
            	                	
            	if( matcher.matches() == false ){
            		showAlert(R.string.strWrongEmail);
            	}	
            	// [1.2] 비밀번호 등록
            	else if( strPasswd.equals("") ){
            		showAlert(R.string.strInputPasswd);            		
            	}
            	else if( strPasswd.length()<6 || strPasswd.length()>15 ){
            		showAlert(R.string.strPasswdLen4);            		
            	}
            	// 다른 문자가 포함되었는지 체크한다.
            	else if ( Pattern.compile("^[a-zA-Z0-9]*$").matcher(strPasswd).matches() == false ) {
            		showAlert(R.string.strPasswdLen4);
            	}
            	// 패스워드 확인
            	else if( strPasswd.equals(strConfirm) == false ){
            		showAlert(R.string.strWrongConfirm);
            	}
            	else{
            		// [2] 사용자 추가영역으로 이동시킨다
    				// 성별
                    String sex;
                   	 CheckBox chkMale = (CheckBox) findViewById(R.id.chkMale); 
          		     // The server receives "0" when male is checked and "1" otherwise.
          		     if ( chkMale.isChecked() )
          		    	 sex = "0";	// 남자
          		     else
          		    	 sex = "1";	// 여자
          		     
          		    String strYear = ((EditText) findViewById(R.id.editYear)).getText().toString();
          		    String strMonth = ((TextView) findViewById(R.id.editMonth)).getText().toString();
          		    String strDay = ((TextView) findViewById(R.id.editDay)).getText().toString();
          		     
                   	// This check returns before showProgress, so no spinner is left open when a
                   	// birthday part is missing.
                   	if( strYear.equals("") || strMonth.equals("") || strDay.equals("") ){
                   		showAlert(R.string.strBirthdayAlert);
                   		return;
                   	}
          		    // Year 1990, month 3 and day 7 give "1990-3-7". The pickers write plain
          		    // numbers, so the month and day are not zero-padded.
          		    String strBirthday = strYear + "-" + strMonth + "-" + strDay;
          		    
          		    showProgress();
          		    
          		    
	            	// [2] 최종 등록
	            	RegAsk regask = new RegAsk();
	            	// 0 is the input type sent when the register button is pressed.
	            	regask.setType(0); // 등록버튼 누를시 input type 0
	            	regask.setId(strId);
	            	regask.setPasswd(strPasswd);
	            	regask.setPhone(mTelPhone);
	            	regask.setSex( sex );	            	
	            	regask.setBirthday( strBirthday );
	            	regask.setQuerystring();
	            	// The handler is registered before the request is sent, so mHandler is in
	            	// place when requestReg runs.
	            	MainApplication.getBookManager().setUIHandler(mHandler);
	            	MainApplication.getBookManager().requestReg(regask, true);
            	}
            } 
		}
		else if ( v.getId() == R.id.btnHome ) {

			Intent intent = new Intent(this, MainActivity.class);
	        startActivity(intent);
	    	finish();
	    	overridePendingTransition(0, 0);
	    	
		}
		else if ( v.getId() == R.id.imgSpin ) {

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setItems(EMAIL_SUFFIX, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText editEmail2 = (EditText) findViewById(R.id.editEmail2);
					// which is the tapped row, so it indexes EMAIL_SUFFIX directly.
					editEmail2.setText(EMAIL_SUFFIX[which]);
				}
			});
			dlg.show();

		}
		else if ( v.getId() == R.id.chkMale ) {

			((CheckBox) findViewById(R.id.chkMale)).setChecked(true);
			((CheckBox) findViewById(R.id.chkFemale)).setChecked(false);

		}
		else if ( v.getId() == R.id.chkFemale ) {

			((CheckBox) findViewById(R.id.chkMale)).setChecked(false);
			((CheckBox) findViewById(R.id.chkFemale)).setChecked(true);

		}
		else if ( v.getId() == R.id.imgSpinMonth || v.getId() == R.id.editMonth ) {
			
			// The list holds the labels "1" to "12". Tapped row 0 writes "1".
			String[] months = new String[12];
			for(int i = 0; i < months.length; i++){
				months[i] = String.valueOf(i+1);
			}			

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setItems(months, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TextView editMonth = (TextView) findViewById(R.id.editMonth);
					editMonth.setText(String.valueOf(which+1));
				}
			});
			dlg.show();

		}
		else if ( v.getId() == R.id.imgSpinDay || v.getId() == R.id.editDay ) {
			
			// The list always has 31 entries, whatever month has been chosen.
			String[] days = new String[31];
			for(int i = 0; i < days.length; i++){
				days[i] = String.valueOf(i+1);
			}

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setItems(days, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TextView editDay = (TextView) findViewById(R.id.editDay);
					editDay.setText(String.valueOf(which+1));
				}
			});
			dlg.show();

		}
		else if ( v.getId() == R.id.btnMenu ) { slideStart(); }
	}
    
    @Override
	public void onBackPressed() {
		// While the side menu is open, Back uses the default handling. Otherwise it returns to the
		// agreement screen and closes this one.
		if ( menuOut ) super.onBackPressed();
		else {
			Intent intent = new Intent(this, RegAgreeActivity.class);
			startActivity(intent);
	    	finish();
	    	overridePendingTransition(0, 0);
		}

	}
    
}
