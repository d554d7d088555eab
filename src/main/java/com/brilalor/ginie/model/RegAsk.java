/*
 * Holds the join form's fields, each set through its own setter, and builds them into one
 * URL-encoded query in the inherited querystring when setQuerystring is called. The query uses the
 * values present at that call, so every setter has to run before it. The type field decides
 * whether a query is built at all, and type starts at 0.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Request for "join". type 0, the register button's input, sends the new member's id, password,
 * phone, sex and birthday; other types leave querystring as it was.
 */
public class RegAsk extends MsgBody
{
	private String mT = "join";
	private int type = 0;
	private String id = "";
	private String passwd = "";
	private String phone = "";
	private String sex = "";
	private String birthday = "";

	public void setType(int type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setQuerystring()
	{
		// A field that was never set is sent with an empty value, such as &sex= when setSex was
		// not called; if UTF-8 encoding fails, querystring becomes an empty string.
		if(type == 0)  // 회원가입
		{
			try {
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(mT,"UTF-8")
					+"&"+ URLEncoder.encode("id","UTF-8") +"="+ URLEncoder.encode(id,"UTF-8")
					+"&"+ URLEncoder.encode("passwd","UTF-8") +"="+ URLEncoder.encode(passwd,"UTF-8")
					+"&"+ URLEncoder.encode("phone","UTF-8") +"="+ URLEncoder.encode(phone,"UTF-8")
					+"&"+ URLEncoder.encode("sex","UTF-8") +"="+ URLEncoder.encode(sex,"UTF-8")
					+"&"+ URLEncoder.encode("birthday","UTF-8") +"="+ URLEncoder.encode(birthday,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				querystring = "";
			}
		}
	}
}
