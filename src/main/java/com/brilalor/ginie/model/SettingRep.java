package com.brilalor.ginie.model;

/**
 * Reply to "memmod", filled by XStream from the server's <result> element: code Y or N, and
 * errormsg on refusal.
 */
public class SettingRep extends MsgBody
{
	private String code;
	private String errormsg;

	public String getCode() {
		return code;
	}

	public String getErrormsg() {
		return errormsg;
	}
}
