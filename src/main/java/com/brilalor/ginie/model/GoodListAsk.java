/*
 * Builds the URL-encoded query for the goodlist request into the inherited querystring, which
 * holds mT=goodlist and nothing else; if UTF-8 encoding fails, querystring is set to an empty
 * string.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Request for "goodlist". The query holds only mT.
 */
public class GoodListAsk extends MsgBody
{
	private String mT = "goodlist";

	public void setQuerystring()
	{
		try {
			querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(mT,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			querystring = "";
		}
	}
}
