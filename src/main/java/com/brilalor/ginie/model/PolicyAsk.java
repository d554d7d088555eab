/*
 * Encodes a request carrying only mT, "policy" by default, so setQuerystring then getQuerystring
 * gives "mT=policy".
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PolicyAsk extends MsgBody
{
	private String mT = "policy";
	
	public String getmT() {
		return mT;
	}

	public void setmT(String mT) {
		this.mT = mT;
	}

	public void setQuerystring()
	{
		try {
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			// Failure leaves querystring empty instead of a previous value.
			e.printStackTrace();
			querystring = "";
		}

	}	
	
}
