/*
 * Encodes a "memview" request for one uno; set uno, call setQuerystring, then read getQuerystring.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GetInfoAsk extends MsgBody
{
	private String uno = "";
	private String mT = "memview";
	
	
	public String getUno() {
		return uno;
	}

	public void setUno(String uno) {
		this.uno = uno;
	}

	public String getmT() {
		return mT;
	}

	public void setmT(String mT) {
		this.mT = mT;
	}

	public void setQuerystring()
	{
		try {
			// Example: uno "12" gives "mT=memview&uno=12"; uno "" gives "mT=memview&uno=".
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8") 
				+"&"+ URLEncoder.encode("uno","UTF-8") +"="+ URLEncoder.encode(getUno(),"UTF-8") ;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			querystring = "";
		}

	}
	
}
