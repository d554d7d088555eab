/*
 * Parses the XML reply in cateList into CateInfo records and also picks up version data.
 * xmlParserList tracks the current start tag, opens a CateInfo at each item, fills idx and name
 * from child text and adds the record when the item closes. Text under ver and url is stored in
 * lastVer and downURL wherever those tags appear, inside an item or not.
 */
package com.brilalor.ginie.model;

import com.brilalor.ginie.util.CateInfo;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CateListRep extends MsgBody
{
	private String code;
	private String errormsg;
	private String cateList;
	/**
	 * Filled only as a side effect of xmlParserList; null until a ver tag with text is parsed, and
	 * the last such tag in the document wins.
	 */
	private String lastVer;
	/**
	 * Set the same way from url tags.
	 */
	private String downURL;
	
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
	
	public String getCateList() {
		return cateList;
	}

	public void setCateList(String cateList) {
		this.cateList = cateList;
	}

	/**
	 * Returns false for a null list or when the parser throws; true otherwise, even with no items.
	 * The list is cleared first, so a failed parse can leave it partly filled.
	 */
	public boolean xmlParserList(List<CateInfo> list)
	{
		if(list == null)  return false;

		list.clear(); // if already item exist, all clear
		 
        CateInfo info = null;
        boolean bSuccess = true;
        boolean data = false;
		 
        try
        {
        	XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
        	XmlPullParser xpp = parserCreator.newPullParser();
            xpp.setInput( new StringReader( cateList) );
	        int parserEvent = xpp.getEventType();
	        // Cleared at each end tag, so whitespace text between elements is ignored.
	        String tag = "" ;

	        while (parserEvent != XmlPullParser.END_DOCUMENT ) {
	             switch( parserEvent )
	             {
	                    case XmlPullParser.START_TAG :// parser is at a start tag
	                                tag = xpp.getName();
	                                if(tag.equals("item"))
	                                {
	                                    data = true;   
	                                    // Each item start tag begins a fresh record; the previous
	                                    // one, if still open, is discarded.
	                                    info = new CateInfo();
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
				                String val = xpp.getText() ;
	
				                if(tag.equals("idx")) 
				                {
				                	if(info != null) 
				                	{  
				                		// A non-numeric idx is ignored and the record keeps its
				                		// default idx.
				                		try {  info.idx = Integer.parseInt(val);   }
				                		catch (Exception e) {}
				                	} 
				                }
				                else if(tag.equals("name")) 
				                {
				                	if(info != null) 
				                	{				                		
				                	   try {  info.name = val;   }
				                	   catch (Exception e) {} 
				                	}				                	
				                }
				                else if(tag.equals("ver"))
				                {
				                  // Runs without checking info, so a ver tag before, inside or
				                  // after items updates lastVer.
				                  setLastVer(val);
				                }
				                else if(tag.equals("url"))
				                {
					               setDownURL(val);
				                }
	
				     			break;
	             }
	             parserEvent = xpp.next();
	        }
        }
        catch (Exception e)
        {
        	// The stack trace is the only record of the cause; callers see false.
        	e.printStackTrace();
        	bSuccess = false;
        }
        
		return bSuccess;
	}

	public String getLastVer() {
		return lastVer;
	}

	public void setLastVer(String lastVer) {
		this.lastVer = lastVer;
	}

	public String getDownURL() {
		return downURL;
	}

	public void setDownURL(String downURL) {
		this.downURL = downURL;
	}
}
