package com.brilalor.ginie.model;

/**
 * Reply to "regtrouble", filled by XStream from the server's <result> element: code Y or N, the
 * trouble idx, and errormsg on refusal.
 */
public class RegTroubleRep extends MsgBody
{
	private String code;
	private String errormsg;
	private String idx;

	public String getCode() {
		return code;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public String getIdx() {
		return idx;
	}
}
