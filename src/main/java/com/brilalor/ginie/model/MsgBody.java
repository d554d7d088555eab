/*
 * Base for request bodies: subclasses override setQuerystring to fill querystring.
 */
package com.brilalor.ginie.model;

public class MsgBody {

	protected String querystring = "";
	
	public String getQuerystring()  {
		return querystring;
	}
	
	public void setQuerystring() { }
}
