/*
 * Encodes a "memmod" request that changes one group of settings for the user in uno. The type
 * field chooses which group goes into the query: one push flag for types 0 to 2, or birth and sex
 * together for type 3. Set type and the matching fields, call setQuerystring, then read
 * getQuerystring.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SettingAsk extends MsgBody
{
	
	/*
	 * type 0: isuppush / 1: isnewpush / 2: iseventpush / 3: 생년월일, 성별
	 */
	
	private String birth;
	/**
	 * sex and birth start as null, unlike the other fields, so type 3 needs both set before
	 * setQuerystring.
	 */
	private String sex;
	private String uno = "";
	private String isuppush = "";
	private String isnewpush = "";
	private String iseventpush = "";
	private String mT = "memmod";
	/**
	 * Defaults to 0, so without setType the query carries isuppush.
	 */
	private int type = 0;
	
	
	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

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

	public String getIsuppush() {
		return isuppush;
	}

	public void setIsuppush(String isuppush) {
		this.isuppush = isuppush;
	}

	public String getIsnewpush() {
		return isnewpush;
	}

	public void setIsnewpush(String isnewpush) {
		this.isnewpush = isnewpush;
	}

	public String getIseventpush() {
		return iseventpush;
	}

	public void setIseventpush(String iseventpush) {
		this.iseventpush = iseventpush;
	}

	/**
	 * A type outside 0 to 3 matches no branch and leaves querystring as it was, "" if never set.
	 */
	public void setQuerystring()
	{
		if(type == 0)  // isuppush 푸시 설정
		{
			try {
				// Example: uno "7" and isuppush "Y" give "mT=memmod&uno=7&isuppush=Y".
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
		                    + "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
		                    + "&" + URLEncoder.encode("isuppush","UTF-8") + "=" + URLEncoder.encode(getIsuppush(),"UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				// Each branch has its own catch, resetting querystring to "" on failure.
				e.printStackTrace();
				querystring = "";
			}
		}
		else if(type == 1)  // isnewpush 푸시 설정
		{
			try {
				
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
					+ "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
					+ "&" + URLEncoder.encode("isnewpush","UTF-8") + "=" + URLEncoder.encode(getIsnewpush(),"UTF-8")
					;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				querystring = "";
			}
		}
		else if(type == 2)  //  이벤트푸시 설정
		{
			try {

				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
					+ "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
					+ "&" + URLEncoder.encode("iseventpush","UTF-8") + "=" + URLEncoder.encode(getIseventpush(),"UTF-8")
					;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				querystring = "";
			}			
		}
		else if(type == 3)  //  생년월일, 성별 수정
		{
			try {

				// Only this branch sends two values; every branch starts with mT and then uno.
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
					+ "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
					+ "&" + URLEncoder.encode("birth","UTF-8") + "=" + URLEncoder.encode(getBirth(),"UTF-8")
					+ "&" + URLEncoder.encode("sex","UTF-8") + "=" + URLEncoder.encode(getSex(),"UTF-8")
					;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				querystring = "";
			}
		}
	}
}
