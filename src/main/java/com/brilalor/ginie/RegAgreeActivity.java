/*
 * Shows the terms and personal-data agreement that comes before sign-up. onCreate sets the confirm
 * button's state from the two checkboxes and then asks the book manager for the policy texts.
 * mHandler renders those texts as HTML. Both checkboxes share one listener, and it enables the
 * confirm button only when both are checked. Confirm opens RegActivity. Cancel and Back return to
 * MainActivity with "needlogin" set to true, while Home returns without that extra.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.PolicyAsk;
import com.brilalor.ginie.model.PolicyRep;

public class RegAgreeActivity extends BaseMenuActivity implements View.OnClickListener {

	/**
	 * Shared by both checkboxes, so checking or unchecking either one updates the button at once.
	 */
	CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CheckConfirmButton();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.reg_agree);
        
        // Called once before the listeners are attached, so the button starts out matching the
        // checkbox states from the layout.
        CheckConfirmButton();
        ((CheckBox) findViewById(R.id.chkPolicy)).setOnCheckedChangeListener(mCheckedChangeListener);
        ((CheckBox) findViewById(R.id.chkPersonInfo)).setOnCheckedChangeListener(mCheckedChangeListener);
        
        findViewById(R.id.btnHome).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnMenu).setOnClickListener(this);
        
        menuSetting();
        
        loadData();
    }
	
	private void CheckConfirmButton(){
		
		CheckBox chkPolicy = (CheckBox) findViewById(R.id.chkPolicy);
    	CheckBox chkPerson = (CheckBox) findViewById(R.id.chkPersonInfo);

    	// Both boxes checked enables the button with the button_back_n background. Any other
    	// combination disables it and uses button_back_p.
    	if( chkPolicy.isChecked() && chkPerson.isChecked() ){
    		findViewById(R.id.btnConfirm).setEnabled(true);
    		findViewById(R.id.btnConfirm).setBackgroundResource(R.drawable.button_back_n);
    	}
    	else{
    		findViewById(R.id.btnConfirm).setEnabled(false);
    		findViewById(R.id.btnConfirm).setBackgroundResource(R.drawable.button_back_p);
    	}
    	
	}
	
	private void loadData(){

		// The spinner shown here is hidden by mHandler on both the success and the error event.
		showProgress();
		PolicyAsk ask = new PolicyAsk();
		ask.setQuerystring();
		
		// The handler is registered before requestPolicy is called, so it is in place when the
		// request is sent.
		MainApplication.getBookManager().setUIHandler(mHandler);
		MainApplication.getBookManager().requestPolicy(ask, true);
	}

    private Handler mHandler = new Handler() {        
        @Override
        public void handleMessage(Message msg) {
        	if ( msg.what == EventCode.EVENT_POLICY_SERVER_ERROR )
            {
            	hideProgress();
            	// On a connection error only a toast is shown, and the two text views keep what
            	// the layout gave them.
            	Toast.makeText(RegAgreeActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
            }
            else if( msg.what == EventCode.EVENT_POLICY_SUCCESS ){
            	hideProgress();
            	PolicyRep rep = (PolicyRep)msg.obj;
            	((TextView)findViewById(R.id.txtPrivacy)).setText(Html.fromHtml(rep.getPolicy()));
            	((TextView)findViewById(R.id.txtPersonInfo)).setText(Html.fromHtml(rep.getPerson()));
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
		else if ( v.getId() == R.id.btnCancel ){

			Intent intent = new Intent(this, MainActivity.class);
			// The "needlogin" extra set to true is the only difference from the Home branch below.
			intent.putExtra("needlogin", true);
	        startActivity(intent);
	    	finish();
	    	overridePendingTransition(0, 0);
	    	
		}
		else if ( v.getId() == R.id.btnHome ) {

			Intent intent = new Intent(this, MainActivity.class);
	        startActivity(intent);
	    	finish();
	    	overridePendingTransition(0, 0);
	    	
		}
		else if ( v.getId() == R.id.btnConfirm ){

            CheckBox chkPolicy = (CheckBox) findViewById(R.id.chkPolicy); 
            CheckBox chkPerson = (CheckBox) findViewById(R.id.chkPersonInfo); 

		    // The boxes are checked again here. Policy is checked first, so when both are
		    // unchecked only the policy toast appears.
		    if( chkPolicy.isChecked() == false ){
            	Toast.makeText(RegAgreeActivity.this, R.string.strNeedAgreePolicy, Toast.LENGTH_SHORT).show();
		    }
		    else if( chkPerson.isChecked() == false ){
            	Toast.makeText(RegAgreeActivity.this, R.string.strNeedAgreePersonInfo, Toast.LENGTH_SHORT).show();
            }
            // 성공처리
		    else{
		    	Intent intent = new Intent(this, RegActivity.class);
		        startActivity(intent);
		    	overridePendingTransition(0, 0);
		    	finish();
		    }
            
		}
		else if ( v.getId() == R.id.btnMenu ) { slideStart(); }
		
	}
    
    @Override
	public void onBackPressed() {
		// While the side menu is open, Back uses the default handling. Otherwise it behaves like
		// Cancel.
		if ( menuOut ) super.onBackPressed();
        else {
	    	Intent intent = new Intent(this, MainActivity.class);
	    	intent.putExtra("needlogin", true);			
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
        }
	}
    
}
