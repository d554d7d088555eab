package com.brilalor.ginie.model;

/**
 * Reply to "memview", filled by XStream from the server's <result> element. The push flags are "1"
 * when on, sex "0" for male, birth "year-month-day".
 */
public class GetInfoRep extends MsgBody
{
	private String code;
	private String errormsg;
	private String uid;
	private String sex;
	private String birth;
	private String isuppush;
	private String isnewpush;
	private String iseventpush;

	public String getCode() {
		return code;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public String getUid() {
		return uid;
	}

	public String getSex() {
		return sex;
	}

	public String getBirth() {
		return birth;
	}

	public String getIsuppush() {
		return isuppush;
	}

	public String getIsnewpush() {
		return isnewpush;
	}

	public String getIseventpush() {
		return iseventpush;
	}
}
