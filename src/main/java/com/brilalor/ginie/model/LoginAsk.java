/*
 * Collects the login fields through setters and turns them into one URL-encoded query in the
 * inherited querystring when setQuerystring runs. setQuerystring reads the fields at that moment,
 * so it must be called after the setters, and calling it again rebuilds the query from the current
 * values.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Request for "login" with the member id, password and push id.
 */
public class LoginAsk extends MsgBody
{
	private String mT = "login";
	private String id = "";
	private String passwd = "";
	private String pushid = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setPushid(String pushid) {
		this.pushid = pushid;
	}

	/**
	 * A field that was never set goes out as an empty value, for example pushid= with nothing
	 * after it; if UTF-8 encoding fails, the whole query is emptied.
	 */
	public void setQuerystring()
	{
		try {
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(mT,"UTF-8")
				+"&"+ URLEncoder.encode("id","UTF-8") +"="+ URLEncoder.encode(id,"UTF-8")
				+"&"+ URLEncoder.encode("passwd","UTF-8") +"="+ URLEncoder.encode(passwd,"UTF-8")
				+"&"+ URLEncoder.encode("pushid","UTF-8") +"="+ URLEncoder.encode(pushid,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			querystring = "";
		}
	}
}
