/*
 * Encodes a "trouble_imglist" request keyed by tno; setQuerystring must run before getQuerystring
 * returns it.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TroubleAlbumListAsk extends MsgBody
{
	private String mT = "trouble_imglist";
	private String tno = "";
	
	public String getmT() {
		return mT;
	}

	public void setmT(String mT) {
		this.mT = mT;
	}
	
	public String getTno() {
		return tno;
	}

	public void setTno(String tno) {
		this.tno = tno;
	}
	
	public void setQuerystring()
	{
		try {
					
			// Example: tno "3" gives "mT=trouble_imglist&tno=3"; URL encoding leaves the
			// underscore as is.
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
					 	+ "&" + URLEncoder.encode("tno","UTF-8") + "=" + URLEncoder.encode(getTno(),"UTF-8")
					 	;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			querystring = "";
		}

	}
}
