package com.brilalor.ginie.model;

/**
 * Reply to "policy", filled by XStream from the server's <result> element: the terms of use and the
 * personal information policy, as HTML.
 */
public class PolicyRep extends MsgBody
{
	private String policy;
	private String person;

	public String getPolicy() {
		return policy;
	}

	public String getPerson() {
		return person;
	}
}
