/*
 * Encodes a request whose mT defaults to "troublelist"; setQuerystring sends only mT, so uno does
 * not appear in the query string.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CateListAsk extends MsgBody
{
	private String mT = "troublelist";
	private String uno = "";
	
	
	public String getmT() {
		return mT;
	}

	public void setmT(String mT) {
		this.mT = mT;
	}

	public String getUno() {
		return uno;
	}

	public void setUno(String uno) {
		this.uno = uno;
	}

	public void setQuerystring()
	{
		try {
			// Example: with the default mT the result is "mT=troublelist".
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			querystring = "";
		}

	}
}
