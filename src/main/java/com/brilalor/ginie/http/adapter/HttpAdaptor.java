/*
 * Runs one GET request on its own thread and turns the reply into a MsgBody that a subclass
 * reports to an Android Handler. run builds the query string from the request body, _sendData
 * fetches the reply text, and _onReceive chooses a parser by the dispatch message code before
 * calling processRecvMessage. Every outcome leaves through sendEvent, which hands the message
 * code, error code, event code and payload to an EventSender. Host and port are read from
 * Preference when the object is built, not when the thread runs.
 */
package com.brilalor.ginie.http.adapter;

import android.os.Handler;
import android.util.Log;

import com.brilalor.ginie.http.DispatchInfo;
import com.brilalor.ginie.http.ErrorCode;
import com.brilalor.ginie.http.EventSender;
import com.brilalor.ginie.http.Preference;
import com.brilalor.ginie.model.AnalysisListRep;
import com.brilalor.ginie.model.CateListRep;
import com.brilalor.ginie.model.GetInfoRep;
import com.brilalor.ginie.model.GoodListRep;
import com.brilalor.ginie.model.LoginRep;
import com.brilalor.ginie.model.MsgBody;
import com.brilalor.ginie.model.PolicyRep;
import com.brilalor.ginie.model.RegRep;
import com.brilalor.ginie.model.RegTroubleRep;
import com.brilalor.ginie.model.SettingRep;
import com.brilalor.ginie.model.TroubleAlbumListRep;
import com.brilalor.ginie.model.TroubleListRep;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpAdaptor extends Thread
{
	/**
	 * Connect timeout in milliseconds; it bounds only connection setup, as no read timeout is set.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 10000;

	/************************* http request method *************************/
	private static final String HTTP_REQUEST_METHOD					= "GET";

	// request msg
	protected MsgBody mMsgBody = null;
	protected Handler mHandler = null;
	/**
	 * Payload sent whenever sendEvent gets a null object; it stays null unless the four-argument
	 * constructor is used.
	 */
	protected Object mObject = null;

	// event sender
	private int mErrorCode = 0;
	private EventSender mEventSender = new EventSender();

	// http
	protected String mHost;
	protected String mPath;
	protected int mPort;
	protected String mQueryString = "";
	protected DispatchInfo mDispathInfo;

	/**
	 * The fields must be set before setServerInfo, which reads mDispathInfo; a subclass override
	 * of setServerInfo would run before that subclass's own field initializers.
	 */
	public HttpAdaptor(DispatchInfo dispatchInfo, MsgBody msgBody, Handler handler)
	{
		mDispathInfo = dispatchInfo;
		mMsgBody = msgBody;
		mHandler = handler;

		setServerInfo();
	}

	public HttpAdaptor(DispatchInfo dispatchInfo, MsgBody msgBody, Handler handler, Object object)
	{
		this(dispatchInfo, msgBody, handler);
		mObject = object;
	}

	protected void setServerInfo()
	{
		mHost = Preference.getServer();
		mPort = Preference.getPort();
		mPath = mDispathInfo.getPath();
	}

	@Override
	public void run()
	{
		try
		{
			// Any exception here, including one from a null mMsgBody, ends the thread with
			// HTTP_ERR_PARSING before a request is sent.
			mQueryString = mMsgBody.getQuerystring(); // 메시지관련
		}
		catch (Exception ex)
		{
			sendEvent(ErrorCode.HTTP_ERR_PARSING, 0, null);
			return;
		}

		String strRcvData = _sendData(mQueryString);
		// sendEvent keeps only negative codes in mErrorCode, so parsing is skipped only when the
		// failure code from _sendData is negative; otherwise _onReceive gets the empty string and
		// also reports HTTP_ERR_RECVNODATA.
		if (mErrorCode > -1)
		{
			_onReceive(strRcvData);
		}
	}

	/**
	 * Returns the reply body, or the empty string after reporting a failure; it reads
	 * mQueryString, which run set to the same value.
	 */
	private String _sendData(String queryString)
	{
		StringBuffer buff = new StringBuffer();

		try
		{
			// Example: path /list with query a=1 gives /list?a=1 on the configured protocol, host
			// and port; an empty query still leaves a trailing question mark.
			URL url = new URL(Preference.getProtocol(), mHost, mPort, mPath + "?" + mQueryString);
			HttpURLConnection httpURLCon = null;
			if (Preference.isHttps() == false)
			{
				httpURLCon = (HttpURLConnection) url.openConnection();
			}
			else
			{
				// If isHttps disagrees with the protocol, this cast throws ClassCastException,
				// which the last catch reports as HTTP_ERROR.
				httpURLCon = (HttpsURLConnection) url.openConnection();
			}

			httpURLCon.setRequestMethod(HTTP_REQUEST_METHOD);
			httpURLCon.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			httpURLCon.setUseCaches(false);
			httpURLCon.setDoInput(true);
			httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			httpURLCon.setDoOutput(false);
			httpURLCon.connect();

			Log.e("facekskin", "send = " + mPath);

			BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
			String line = "";

			// readLine drops line breaks, so each line gets a newline back; an empty body yields
			// the empty string.
			while ((line = bf.readLine()) != null)
			{
				buff.append(line).append("\n");
			}
			bf.close();
			httpURLCon.disconnect();
		}
		catch (MalformedURLException e)
		{
			sendEventForException(e, ErrorCode.HTTP_ERR_URLFORM);
			return "";
		}
		catch (SocketTimeoutException e)
		{
			sendEventForException(e, ErrorCode.HTTP_ERR_TIMEOUT);
			return "";
		}
		catch (SocketException e)
		{
			sendEventForException(e, ErrorCode.HTTP_ERR_SOCKETEXCEPTION);
			return "";
		}
		catch (IOException e)
		{
			// The socket and URL exceptions above are IOException subclasses and must stay listed
			// first, or Java rejects them as unreachable.
			sendEventForException(e, ErrorCode.HTTP_ERR_IOEXCPTION);
			return "";
		}
		catch (Exception e)
		{
			sendEventForException(e, ErrorCode.HTTP_ERROR);
			return "";
		}

		return buff.toString();
	}

	private void sendEventForException(Exception e, int errorcode)
	{
		sendEvent(errorcode, 0, null);
	}

	protected void _onReceive(String strRcvData)
	{
		if (strRcvData.equals("")) // connection err
		{
			sendEvent(ErrorCode.HTTP_ERR_RECVNODATA, 0, null);
			return;
		}
		else
		{
			Log.e("facekskin", "receive = [" + strRcvData + "]");
		}

		XStream xstream = new XStream(new DomDriver());
		// NONE clears all permissions first, so only the types allowed below, including anything
		// under com.brilalor.ginie.model, can be built from the reply.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.brilalor.ginie.model.**" });
		// Each XML branch below rebinds the root element result to its own reply class.
		xstream.alias("result", MsgBody.class);
		MsgBody msgBody = null;
		try
		{
			// Codes 1000 to 5000 and 10000 parse XML, while 6000 to 9000 and 11000 give the raw
			// text to a list setter without XML parsing.
			if (mDispathInfo.getMessageCode() == 1000)
			{
				xstream.alias("result", LoginRep.class);
				msgBody = ((LoginRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 2000)
			{
				xstream.alias("result", RegRep.class);
				msgBody = ((RegRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 3000)
			{
				xstream.alias("result", SettingRep.class);
				msgBody = ((SettingRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 4000)
			{
				xstream.alias("result", GetInfoRep.class);
				msgBody = ((GetInfoRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 5000)
			{
				xstream.alias("result", PolicyRep.class);
				msgBody = ((PolicyRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 6000)
			{
				msgBody = new GoodListRep();
				((GoodListRep) msgBody).setGoodList(strRcvData);
			}
			else if (mDispathInfo.getMessageCode() == 7000)
			{
				msgBody = new AnalysisListRep();
				((AnalysisListRep) msgBody).setAnalysisList(strRcvData);
			}
			else if (mDispathInfo.getMessageCode() == 8000)
			{
				msgBody = new CateListRep();
				((CateListRep) msgBody).setCateList(strRcvData);
			}
			else if (mDispathInfo.getMessageCode() == 9000)
			{
				msgBody = new TroubleListRep();
				((TroubleListRep) msgBody).setTroubleList(strRcvData);
			}
			else if (mDispathInfo.getMessageCode() == 10000)
			{
				xstream.alias("result", RegTroubleRep.class);
				msgBody = ((RegTroubleRep) xstream.fromXML(strRcvData));
			}
			else if (mDispathInfo.getMessageCode() == 11000)
			{
				msgBody = new TroubleAlbumListRep();
				((TroubleAlbumListRep) msgBody).setTroubleList(strRcvData);
			}
			else
			{
				// Unlisted codes decode as MsgBody; a failed cast or parse lands in the catch
				// below as HTTP_ERR_PARSING.
				msgBody = (MsgBody) xstream.fromXML(strRcvData);
			}

			// Reporting null here means processRecvMessage receives only non-null bodies from this
			// path.
			if (msgBody == null)
			{
				sendEvent(ErrorCode.HTTP_ERR_UNKOWNMSG, 0, null);
				return;
			}
		}
		catch (Exception e)
		{
			sendEvent(ErrorCode.HTTP_ERR_PARSING, 0, null);
			return;
		}
		processRecvMessage(msgBody); // 보내려는 메시지에 따라 (abstract)
	}

	protected abstract void processRecvMessage(MsgBody msgBody);

	/**
	 * A null obj is replaced by mObject, so the handler may still get a payload with an error.
	 */
	protected void sendEvent(int nArg1ErrorCode, int nArg2EventCode, Object obj)
	{
		if (nArg1ErrorCode < 0)
		{
			mErrorCode = nArg1ErrorCode;
		}
		if (obj != null)
		{
			mEventSender.sendEvent(mDispathInfo.getMessageCode(), nArg1ErrorCode, nArg2EventCode, obj, mHandler);
		}
		else
		{
			mEventSender.sendEvent(mDispathInfo.getMessageCode(), nArg1ErrorCode, nArg2EventCode, mObject,
					mHandler);
		}
	}

	protected final MsgBody getMsgBody()
	{
		return mMsgBody;
	}
}
