/*
 * Shows the sign-in form over a transparent window and sends the typed email and password, with
 * any saved push id, to the shared book manager as a LoginAsk. The reply arrives at mHandler. On a
 * "Y" code it saves uno, the credentials and the auto-login choice to the app's private
 * preferences, then returns RESULT_OK to the caller. The same preferences file sets the auto-login
 * checkbox at start. Registration is handed to RegAgreeActivity, and onActivityResult passes
 * RESULT_OK or UTILS.ACTIVITY_FINISH_CODE from a child straight up to this activity's own caller.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.LoginAsk;
import com.brilalor.ginie.model.LoginRep;
import com.brilalor.ginie.util.PostCommon;
import com.brilalor.ginie.util.UTILS;

public class LoginActivity extends BaseActivity implements android.view.View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; Android throws if
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.login);
		
		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.btnSignin).setOnClickListener(this);
		findViewById(R.id.btnForgotPwd).setOnClickListener(this);
		findViewById(R.id.btnReg).setOnClickListener(this);
		findViewById(R.id.imgClearEmail).setOnClickListener(this);		
		findViewById(R.id.imgClearPasswd).setOnClickListener(this);
		
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		CheckBox chkAutoLogin = (CheckBox)findViewById(R.id.chkAutoLogin);
		// Restores the last auto-login choice; on a first run with no stored "isauto" the box
		// stays unchecked.
		chkAutoLogin.setChecked(pref.getBoolean("isauto", false));
	}

	@Override
	public void onClick(View v)
	{		
		if(v.getId() == R.id.imgClose)
		{
			finish();
			overridePendingTransition(0, R.anim.disappear_to_left);
		}
		else if(v.getId() == R.id.btnSignin)
		{
			SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
			
			EditText editId = (EditText)findViewById(R.id.editEmail);
			EditText editPasswd = (EditText)findViewById(R.id.editPasswd);	
			
			String strId = editId.getText().toString();
			String strPasswd = editPasswd.getText().toString();
			// A device that has not registered for push yet has no "pushid", so the request goes
			// out with an empty push id.
			String pushid = pref.getString("pushid", "");
			
			// Only emptiness is checked, email first, so with both fields blank only the email
			// prompt shows; whitespace-only input passes.
			if(strId.equals(""))
			{
				Toast.makeText(LoginActivity.this, R.string.strInputEmail, Toast.LENGTH_SHORT).show();
			}
			else if(strPasswd.equals(""))
			{
				Toast.makeText(LoginActivity.this, R.string.strInputPasswd, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// mHandler hides this progress on either the server-error event or the success
				// event.
				showProgress();
				
				LoginAsk loginask = new LoginAsk();
				loginask.setId(strId);
				loginask.setPasswd(strPasswd);
				loginask.setPushid(pushid);
				loginask.setQuerystring();
				
				// mHandler is installed as the manager's UI handler before the request, so the
				// login events for this request are handled by this screen.
				MainApplication.getBookManager().setUIHandler(mHandler);
				MainApplication.getBookManager().requestLogin(loginask, true);				
			}
		}
		else if(v.getId() == R.id.btnReg)
		{			
			Intent intent = new Intent(this, RegAgreeActivity.class);
			// The child is started for a result with REQUEST_LOGIN, but this activity finishes at
			// once, so the login screen is gone while registration is open.
			startActivityForResult(intent, REQUEST_LOGIN);
			finish();
			overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
		}
		else if(v.getId() == R.id.imgClearEmail)
		{
			EditText editEmail = (EditText)findViewById(R.id.editEmail);
			editEmail.setText("");	
		}
		else if (v.getId() == R.id.imgClearPasswd)
		{			
			EditText editPasswd = (EditText)findViewById(R.id.editPasswd);
			editPasswd.setText("");			
		}
		else if(v.getId() == R.id.btnForgotPwd)
		{
			final EditText editId = (EditText)findViewById(R.id.editEmail);
			if(editId.getText().toString().equals(""))
			{
				Toast.makeText(this, R.string.strInputEmail, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Nothing is sent until the user confirms; only the confirm runnable builds and
				// runs the request.
				UTILS.confirm(getResources().getString(R.string.strForgetPasswdMsg1), LoginActivity.this, new Runnable(){
					public void run() {
						
						PostCommon _api = new PostCommon(LoginActivity.this, "mT=forgotPwd&id="+Uri.encode(((EditText)findViewById(R.id.editEmail)).getText().toString()), new Runnable(){
								public void run() {
									Toast.makeText(LoginActivity.this, R.string.strForgetPasswdMsg2, Toast.LENGTH_LONG).show();
								}
							}					
						);
						// execute gets no arguments because the query string was already given to
						// the constructor.
						_api.execute(new String[]{});						
					}			
				});
			}
		}
	}

	/**
	 * Request code for RegAgreeActivity; onActivityResult does not check it and acts on the result
	 * code alone.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	/**
	 * Reads the form fields again when the reply arrives, so the saved id and password are
	 * whatever the fields hold at that moment.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == EventCode.EVENT_LOGIN_SERVER_ERROR)
			{
				hideProgress();
				Toast.makeText(LoginActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();				
			}
			else if (msg.what == EventCode.EVENT_LOGIN_SUCCESS)
			{
				hideProgress();
				
				LoginRep loginrep = (LoginRep)msg.obj;	
				// Only the code "Y" counts as success; any other code keeps the form open with an
				// error toast.
				if(loginrep.getCode().toString().equals("Y"))
				{	//login success					
					try
					{
						EditText editId = (EditText)findViewById(R.id.editEmail);
						EditText editPasswd = (EditText)findViewById(R.id.editPasswd);	
						CheckBox chkAutoLogin = (CheckBox)findViewById(R.id.chkAutoLogin);		
						
						String strId = editId.getText().toString();
						String strPasswd = editPasswd.getText().toString();
						
						SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						// Integer.parseInt throws on a non-numeric uno; the empty catch then drops
						// the whole edit, since commit is never reached, yet the code below still
						// returns RESULT_OK.
						editor.putInt("uno", Integer.parseInt(loginrep.getUno()));
						editor.putString("id", strId);
						editor.putString("passwd", strPasswd);
						// LogoActivity's checkAutoLogin reads "isauto", "id" and "passwd" back on
						// the next launch.
						editor.putBoolean("isauto", chkAutoLogin.isChecked());
						editor.commit();												
					}
					catch(Exception e)
					{}	
					
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(0, R.anim.disappear_to_left);
				}
				else
				{	//login failed
					Toast.makeText(LoginActivity.this, R.string.strLoginError, Toast.LENGTH_SHORT).show();
				}				
			}
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Back closes the screen with the same slide-out animation as the close icon and sets no
		// result.
		finish();
		overridePendingTransition(0, R.anim.disappear_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result codes other than RESULT_OK and UTILS.ACTIVITY_FINISH_CODE are ignored.
		if(resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
			// Both branches finish with no animation, passing the child's code on to this
			// activity's caller.
			overridePendingTransition(0, 0);
		}
		else if(resultCode == UTILS.ACTIVITY_FINISH_CODE)
		{
			setResult(UTILS.ACTIVITY_FINISH_CODE);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
