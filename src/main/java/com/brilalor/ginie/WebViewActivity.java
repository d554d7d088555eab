/*
 * Hosts a WebView that shows either a web address from the "url" extra or a page from the app's
 * assets, with the page title shown in the header. onCreate configures the view and its clients
 * and calls showWebPage; onNewIntent calls it again, so a redelivered intent replaces the page.
 * The Callback client shows a progress dialog when a page starts, dismisses it on finish or error,
 * and tracks the URL in currentUrl. Back first closes the slide menu, then steps through WebView
 * history, and when no history is left it closes the activity.
 */
package com.brilalor.ginie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

public class WebViewActivity extends BaseMenuActivity implements View.OnClickListener {
	TextView mTextTitle;
	WebView companyWebView;
	private ProgressDialog mProgressDialog;
	String currentUrl = null;
	/**
	 * When true, leaving by back just finishes; when false, back also opens MainActivity.
	 */
	Boolean isAvailBack = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		findViewById(R.id.btnCustMenu).setOnClickListener(this);
		
		isAvailBack = getIntent().getBooleanExtra("isAvailBack", false);

		//하단 숏컷 버튼 셋팅
        menuSetting();

		mTextTitle = (TextView)findViewById(R.id.txtTitle);
		mTextTitle.setText("");

		companyWebView = (WebView) findViewById(R.id.webView);
		companyWebView.getSettings().setJavaScriptEnabled(true);
		companyWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		companyWebView.getSettings().setLoadsImagesAutomatically(true);
		companyWebView.getSettings().setAllowFileAccess(true);
		companyWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		companyWebView.getSettings().setSupportMultipleWindows(true);
		companyWebView.getSettings().setSavePassword(false);

		companyWebView.setVerticalScrollBarEnabled(false);
		companyWebView.setHorizontalScrollBarEnabled(false);
		companyWebView.setVerticalScrollbarOverlay(false);
		companyWebView.setHorizontalScrollbarOverlay(false);

		companyWebView.setWebViewClient(new Callback());
		// Cache and history are cleared before the first load, so canGoBack only walks pages
		// loaded in this activity.
		companyWebView.clearCache(true);
		companyWebView.clearHistory();
		companyWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The WebView reports 0–100, while the window progress range is 0–10000, so 50
				// becomes 5000.
				WebViewActivity.this.setProgress(newProgress * 100);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				mTextTitle.setText(title);
			}

			@Override
			public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
			}
		});
		
		showWebPage(getIntent());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent is passed explicitly, because getIntent keeps returning the launch intent
		// unless setIntent is called.
		showWebPage(intent);
		super.onNewIntent(intent);
	}
	
	private void showWebPage (Intent intent) {
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", MODE_PRIVATE);
		int userLocale       = pref.getInt("userLoacle", 0);
		String lo_code = "";
		// The stored index selects the asset subfolder; an index outside 0–4 keeps the initial
		// value.
		switch (userLocale) {
		case 0: lo_code = "";   break;
		case 1: lo_code = ""; break;
		case 2: lo_code = ""; break;
		case 3: lo_code = ""; break;
		case 4: lo_code = ""; break;
		}

		String page = intent.getStringExtra("url");
		// Server pages (hot issues, recommendations) load as they are; the rest from the assets.
		if (page != null && page.startsWith("http")) {
			currentUrl = page;
		} else {
			if (!staysInAssetFolder(page)) {
				// A rejected path loads nothing, so whatever page was already shown stays.
				return;
			}
			currentUrl = "file:///android_asset/"+lo_code+"/"+page;
		}
		
		companyWebView.loadUrl(currentUrl);
	}

	/**
	 * Percent-escapes are decoded first so "%2E%2E" counts as "..". The path is then split on both
	 * slash and backslash, and any segment that is exactly ".." rejects it. For example,
	 * "help/../x.html" fails while "a..b.html" passes; null is accepted.
	 */
	private static boolean staysInAssetFolder(String path) {
		if (path == null) {
			return true;
		}
		String decoded = Uri.decode(path);
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as handled here; every other key goes to the default
		// handling.
		boolean bRet = true;
		Log.e("back key", "keydown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuOut) {
                super.onBackPressed();
            } else {
					if (companyWebView.canGoBack()) {
						Log.e("back key", "can back");
						companyWebView.goBack();
					} else {
						// With no history left, MainActivity is opened unless isAvailBack is set,
						// and the activity finishes either way.
						if (!isAvailBack) {
				        	Intent intent = new Intent(this, MainActivity.class);
				            startActivity(intent);
						}
	                	finish();
	            	    overridePendingTransition(0, 0);
					}
			}            
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}
	
	class Callback extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form resubmission is always accepted, re-posting the data without asking.
			resend.sendToTarget();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// dismissDialog throws when the dialog is not showing; the exception is swallowed,
				// as with showDialog below.
				dismissDialog(DIALOG_PROGRESS_WEBVIEW);
			} catch (Exception ignored) {
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start updates currentUrl, including links followed and redirects inside
			// the view.
			currentUrl = url;

			try {
				showDialog(DIALOG_PROGRESS_WEBVIEW);
			} catch (Exception ignored) {
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The failed page is replaced with inline HTML showing the failure text, error code
			// and description, and the progress dialog is dismissed here too.
			view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>"
					+ getResources().getString(R.string.strBaseRequestFail) + " : (" + errorCode + ")"
					+ description 
					+ "</body></html>", "text/html", "utf-8");

			try {
				dismissDialog(DIALOG_PROGRESS_WEBVIEW);
			} catch (Exception ignored) {
			}
		}
	}

	private AlertDialog alertIsp;

	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnMenu:
        	slideStart();
            break;
        case R.id.btnHome:
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();
    	    overridePendingTransition(0, 0);
        	break;
        case R.id.btnCustMenu:
        	String lang = Locale.getDefault().getLanguage();
        	currentUrl = "file:///android_asset/"+lang+"/main.html";
        	companyWebView.loadUrl(currentUrl);
        	break;
        }
		
	}
}
