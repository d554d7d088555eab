/*
 * Parses the XML reply held in analysisList into DataInfo records. xmlParserList walks the
 * document with a pull parser, remembering the most recent start tag, opening a record at each
 * item start tag, filling fields from text under known child tags, and appending the record when
 * the item closes. The caller supplies the list, which is emptied first and then filled in
 * document order.
 */
package com.brilalor.ginie.model;

import com.brilalor.ginie.util.DataInfo;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AnalysisListRep extends MsgBody
{
	private String code;
	private String errormsg;
	/**
	 * Raw XML text of the reply; xmlParserList reads it but does not change it.
	 */
	private String analysisList;
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}
	
	public String getAnalysisList() {
		return analysisList;
	}

	public void setAnalysisList(String analysisList) {
		this.analysisList = analysisList;
	}	
	
	/**
	 * Returns false if list is null, or if creating the parser or reading the XML throws;
	 * otherwise true, even when no item was found. On a failure midway, items closed before the
	 * error stay in list.
	 */
	public boolean xmlParserList(List<DataInfo> list)
	{
		if(list == null)  return false;

		list.clear(); // if already item exist, all clear
	       
		boolean bSuccess = true;
		// Set at the first item start tag and never reset; together with the null check on info it
		// keeps text outside any item from producing a record.
		boolean data = false;
		DataInfo info = null;
		 
        try
        {
        	XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
        	XmlPullParser xpp = parserCreator.newPullParser();
            xpp.setInput( new StringReader( analysisList) );
	        int parserEvent = xpp.getEventType();
	        // Name of the innermost open tag; it is set at each start tag and cleared at each end
	        // tag, so whitespace between a closing and an opening tag matches no field.
	        String tag = "" ;

	        while (parserEvent != XmlPullParser.END_DOCUMENT ) {
	             switch( parserEvent )
	             {
	                    case XmlPullParser.START_TAG :// parser is at a start tag
	                                tag = xpp.getName();
	                                // A new item start tag replaces info, so a record opened but
	                                // never closed is dropped.
	                                if(tag.equals("item"))
	                                {
	                                    data = true;   
	                                    info = new DataInfo();
	                                }
	                                break ;

	                    case XmlPullParser.END_TAG :// parser is at an end tag
	                	            if(xpp.getName().equals("item"))
	                	            {
	                	            	if( info != null && data )
	                	            	   list.add(info);
	                	            	 info = null;
	                	            }
	                	            tag = "";
	     				break;

	                    case XmlPullParser.TEXT : //parser is at the text between tags
				                // A tag with no text, such as an empty element, yields no text
				                // event and leaves the field at its DataInfo default.
				                String val = xpp.getText() ;

				                if(tag.equals("partno"))
				                {
				                	if(info != null) 
				                	{  
				                		// Number fields that fail to parse, including text with
				                		// surrounding spaces, are skipped silently and keep their
				                		// previous value; partno is stored in pos.
				                		try {  info.pos = Integer.parseInt(val);   }
				                		catch (Exception e) {}
				                	} 
				                }
				                else if(tag.equals("idx"))
				                {
				                	if(info != null) 
				                	{  
				                		try { info.idx = Integer.parseInt(val); }
				                		catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("statno"))
				                {			                	
				                	if(info != null) 
				                	{  
				                		// statno is stored in when.
				                		try { info.when = Integer.parseInt(val); }
				                		catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("water"))
				                {
				                	if(info != null) 
				                	{  
				                		try {  info.water = Integer.parseInt(val);   }
				                		catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("oil"))
				                {
				                	if(info != null) 
				                	{				                		
				                	   try {  info.oil = Integer.parseInt(val);   }
				                	   catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("temper"))
				                {
				                	if(info != null) 
				                	{
				                		// temper is the only decimal field here; "36.5" becomes
				                		// 36.5f.
				                		try { info.temp = Float.parseFloat(val); }
				                		catch (Exception e) {} 
				                	} 				                	
				                }
				                else if(tag.equals("wrinkle"))
				                {
				                	if(info != null) 
				                	{
				                		try { info.wrinkles =   Integer.parseInt(val);    }
				                		catch (Exception e) {} 
				                	} 				                	
				                }
				                else if(tag.equals("pore"))
				                {
				                	if(info != null) 
				                	{
				                		try { info.pore =   Integer.parseInt(val);    }
				                		catch (Exception e) {} 
				                	}
				                }
				                else if(tag.equals("tone"))
				                {
				                	if(info != null) 
				                	{
				                		try { info.tone =  Integer.parseInt(val);     }
				                		catch (Exception e) {} 
				                	}
				                }
				                else if(tag.equals("fn"))
				                {
				                	// fn is stored as raw text without parsing.
				                	if(info != null) info.fn = val;
				                }
				                else if(tag.equals("regDate")) // seconds -> milliseconds
				                {
				                	if(info != null) 
				                	{
				                		// Multiplying by the long 1000L keeps the product in long
				                		// range: "1600000000" becomes 1600000000000.
				                		try { info.regdate = 1000L * Long.parseLong(val);  }
				                		catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("ismain"))
				                {
				                	if(info != null) 
				                	{
				                		// ismain is stored in base.
				                		try { info.base = Integer.parseInt(val); }
				                		catch (Exception e) {} 
				                	}
				                }
				     			break;
	             }
	             parserEvent = xpp.next();
	        }
        }
        catch (Exception e)
        {
        	// The printed trace is the only report of the cause; callers see just the false
        	// result.
        	e.printStackTrace();
        	bSuccess = false;
        }
        
		return bSuccess;	
	}
}
