package com.brilalor.ginie.model;

/**
 * Reply to "join", filled by XStream from the server's <result> element: code Y or N, the new uno,
 * and errormsg on refusal.
 */
public class RegRep extends MsgBody
{
	private String code;
	private String errormsg;
	private String uno;

	public String getCode() {
		return code;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public String getUno() {
		return uno;
	}
}
