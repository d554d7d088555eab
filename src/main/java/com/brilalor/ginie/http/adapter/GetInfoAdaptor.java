/*
 * Sends the get-info request and passes a GetInfoRep reply on as HTTP_SUCCESS; a missing or
 * wrongly typed reply is reported as HTTP_ERROR instead.
 */
package com.brilalor.ginie.http.adapter;

import android.os.Handler;

import com.brilalor.ginie.http.DispatchCode;
import com.brilalor.ginie.http.ErrorCode;
import com.brilalor.ginie.model.GetInfoRep;
import com.brilalor.ginie.model.MsgBody;

public class GetInfoAdaptor extends HttpAdaptor
{
	private boolean m_bRedrawUI = false;

	public GetInfoAdaptor(MsgBody msgBody, Handler handler, boolean bRedrawUI)
	{
		super(DispatchCode.GetInfoAsk, msgBody, handler);
		m_bRedrawUI = bRedrawUI;
	}

	@Override
	protected void processRecvMessage(MsgBody msgBody)
	{
		if (msgBody == null)
			sendEvent(ErrorCode.HTTP_ERROR, 0, null);
		else
			if (msgBody instanceof GetInfoRep)
			{
				GetInfoRep getInfoRep = (GetInfoRep) msgBody;
				sendEvent(ErrorCode.HTTP_SUCCESS, m_bRedrawUI ? 1 : 0, getInfoRep);
			}
			else
				sendEvent(ErrorCode.HTTP_ERROR, m_bRedrawUI ? 1 : 0, null);
	}
}
