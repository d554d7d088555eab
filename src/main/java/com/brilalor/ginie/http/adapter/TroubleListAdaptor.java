/*
 * Sends the trouble-list request and forwards a TroubleListRep reply as HTTP_SUCCESS, or
 * HTTP_ERROR when the body is null or of another type.
 */
package com.brilalor.ginie.http.adapter;

import android.os.Handler;

import com.brilalor.ginie.http.DispatchCode;
import com.brilalor.ginie.http.ErrorCode;
import com.brilalor.ginie.model.MsgBody;
import com.brilalor.ginie.model.TroubleListRep;

public class TroubleListAdaptor extends HttpAdaptor
{
	private boolean m_bRedrawUI = false;

	public TroubleListAdaptor(MsgBody msgBody, Handler handler, boolean bRedrawUI)
	{
		super(DispatchCode.TroubleListAsk, msgBody, handler);
		m_bRedrawUI = bRedrawUI;
	}

	@Override
	protected void processRecvMessage(MsgBody msgBody)
	{
		if (msgBody == null)
			sendEvent(ErrorCode.HTTP_ERROR, 0, null);
		else
			if (msgBody instanceof TroubleListRep)
			{
				TroubleListRep troubleList = (TroubleListRep) msgBody;
				sendEvent(ErrorCode.HTTP_SUCCESS, m_bRedrawUI ? 1 : 0, troubleList);
			}
			else
				sendEvent(ErrorCode.HTTP_ERROR, m_bRedrawUI ? 1 : 0, null);
	}
}
