/*
 * Application subclass that, at process start, stores BookManager.getInstance() in a static field
 * that getBookManager returns.
 */
package com.brilalor.ginie;

import android.app.Application;

import com.brilalor.ginie.http.BookManager;

public class MainApplication extends Application {

	public static BookManager mBookManager;

	@Override
	public void onCreate() {
		super.onCreate();

		mBookManager=BookManager.getInstance();

	}

	protected void onDestroy() {

	}

	public static BookManager getBookManager(){
		return mBookManager;
	}
}
