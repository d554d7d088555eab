/*
 * Builds a pooled Message carrying a what code, two int arguments and an object, and posts it to
 * the given handler. If the handler is null, nothing is sent.
 */
package com.brilalor.ginie.http;

import android.os.Handler;
import android.os.Message;

public class EventSender {
	
	public void sendEvent(int messageCode, int nArg1ErrorCode, int nArg2EventCode, Object obj, Handler hanlder) {
		
		Message msg = Message.obtain();
		
		msg.what = messageCode;
		msg.arg1 = nArg1ErrorCode;
		msg.arg2 = nArg2EventCode;
		msg.obj = obj;
		
		if (hanlder != null) {
			hanlder.sendMessage(msg);
		}
		
	}
}
