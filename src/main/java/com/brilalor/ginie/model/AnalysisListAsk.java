/*
 * Turns the request fields into a URL-encoded query string for an "analysis" request. Callers set
 * the fields first and then call setQuerystring, which writes the inherited querystring that
 * getQuerystring returns; reading it before that call gives the empty default. Every field starts
 * as "", but setting ismain to null makes the equals check in setQuerystring throw.
 */
package com.brilalor.ginie.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AnalysisListAsk extends MsgBody
{
	/**
	 * Default request type sent as the mT parameter.
	 */
	private String mT = "analysis";
	private String uno = "";
	private String partno = "";
	private String statno = "";
	private String stadate = "";
	private String enddate = "";
	private String ismain = "";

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

	public String getPartno() {
		return partno;
	}

	public void setPartno(String partno) {
		this.partno = partno;
	}

	public String getStatno() {
		return statno;
	}

	public void setStatno(String statno) {
		this.statno = statno;
	}

	public String getStadate() {
		return stadate;
	}

	public void setStadate(String stadate) {
		this.stadate = stadate;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getIsmain() {
		return ismain;
	}

	public void setIsmain(String ismain) {
		this.ismain = ismain;
	}

	public void setQuerystring()
	{
		try {
			// Example: with uno "5", partno "1", statno "2", stadate "100", enddate "200" and
			// ismain "", the result is
			// mT=analysis&uno=5&partno=1&statno=2&stadate=100&enddate=200; with ismain "1" it ends
			// in &statno=2&ismain=1 and no dates are sent.
			if(ismain.equals(""))
			{
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
	                    + "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
	                    + "&" + URLEncoder.encode("partno","UTF-8") + "=" + URLEncoder.encode(getPartno(),"UTF-8")
	                    + "&" + URLEncoder.encode("statno","UTF-8") + "=" + URLEncoder.encode(getStatno(),"UTF-8")
				        + "&" + URLEncoder.encode("stadate","UTF-8") + "=" + URLEncoder.encode(getStadate(),"UTF-8")
					    + "&" + URLEncoder.encode("enddate","UTF-8") + "=" + URLEncoder.encode(getEnddate(),"UTF-8")
						;
			}
			else // ismain 이 있으면 기간 대신 ismain 으로 검색
			{
				querystring = URLEncoder.encode("mT","UTF-8") +"="+ URLEncoder.encode(getmT(),"UTF-8")
					    + "&" + URLEncoder.encode("uno","UTF-8") + "=" + URLEncoder.encode(getUno(),"UTF-8")
					    + "&" + URLEncoder.encode("partno","UTF-8") + "=" + URLEncoder.encode(getPartno(),"UTF-8")
						+ "&" + URLEncoder.encode("statno","UTF-8") + "=" + URLEncoder.encode(getStatno(),"UTF-8")
						+ "&" + URLEncoder.encode("ismain","UTF-8") + "=" + URLEncoder.encode(getIsmain(),"UTF-8")
						;
			}

		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported on every Java platform, so this branch is not expected; it
			// replaces any earlier querystring with "" rather than leaving a stale one.
			e.printStackTrace();
			querystring = "";
		}

	}	
}
