/*
 * Turns one reply message into one UI event. A caller builds an instance with the UI handler and
 * the reply, then calls the method for that operation. Each method checks arg1 against
 * ErrorCode.HTTP_SUCCESS and either forwards the reply under the operation's success event or
 * sends an empty message with its server-error event. A null UI handler means the event is dropped
 * without notice.
 */
package com.brilalor.ginie.http;

import android.os.Handler;
import android.os.Message;

public class BookManagerProc {
	/**
	 * May be null; every send below checks it first.
	 */
	Handler mUiHandler;
	/**
	 * The reply whose arg1 carries the result code; the methods here only read it.
	 */
	Message mMsg;
	
	public BookManagerProc(Handler uiHandler, Message msg) {
		mUiHandler = uiHandler;
		mMsg = msg;
	}
	
	/**
	 * Only an arg1 of exactly 0 counts as success, so any other value, such as HTTP_ERR_TIMEOUT
	 * (-10), takes the error path.
	 */
	private boolean isHttpSuccess() {		
		return mMsg.arg1 == ErrorCode.HTTP_SUCCESS;
	}
	
	public void loginProc() {
		if(isHttpSuccess()) {			
			// A new pooled Message is needed because the incoming one is still being dispatched,
			// and Android rejects sending a message that is in use. arg1 and arg2 are copied, and
			// obj is passed by reference, so the UI sees the reply's payload under the event code.
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_LOGIN_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				// The failure event carries no arguments, so the UI cannot tell which nonzero code
				// or payload the reply had. For example, arg1 -10 becomes just
				// EVENT_LOGIN_SERVER_ERROR (1011).
				mUiHandler.sendEmptyMessage(EventCode.EVENT_LOGIN_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * Same pattern as loginProc, using the registration success and server-error codes.
	 */
	public void regProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_REG_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_REG_SERVER_ERROR);
			}
		}
	}
	
	public void settingProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_SETTING_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_SETTING_SERVER_ERROR);
			}
		}
	}
	
	public void getInfoProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_GETINFO_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_GETINFO_SERVER_ERROR);
			}
		}
	}
	
	public void getPolicyProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_POLICY_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_POLICY_SERVER_ERROR);
			}
		}
	}
	
	public void getGoodListProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_GOODLIST_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_GOODLIST_SERVER_ERROR);
			}
		}
	}
	
	public void analysisListProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_ANALYSISLIST_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_ANALYSISLIST_SERVER_ERROR);
			}
		}
	}
	
	public void cateListProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_CATELIST_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_CATELIST_SERVER_ERROR);
			}
		}
	}
	
	public void troubleListProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_TROUBLELIST_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_TROUBLELIST_SERVER_ERROR);
			}
		}
	}
	
	public void regTroubleProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_REGTROUBLE_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_REGTROUBLE_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * Last of the per-operation methods. A new operation needs its own method here, a dispatch
	 * branch in BookManager's handler, and its event codes in EventCode.
	 */
	public void troubleAlbumListProc() {
		if(isHttpSuccess()) {			
			Message sMsg = Message.obtain();
			sMsg.what = EventCode.EVENT_TROUBLEALBUMLIST_SUCCESS;
			sMsg.arg1 = mMsg.arg1;
			sMsg.arg2 = mMsg.arg2;
			sMsg.obj = mMsg.obj;			
			if (mUiHandler != null) {
				mUiHandler.sendMessage(sMsg);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.sendEmptyMessage(EventCode.EVENT_TROUBLEALBUMLIST_SERVER_ERROR);
			}
		}
	}
	
}
