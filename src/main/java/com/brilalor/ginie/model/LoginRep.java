package com.brilalor.ginie.model;

/**
 * Reply to "login", filled by XStream from the server's <result> element: code Y or N, and the
 * member uno.
 */
public class LoginRep extends MsgBody
{
	private String code;
	private String uno;

	public String getCode() {
		return code;
	}

	public String getUno() {
		return uno;
	}
}
