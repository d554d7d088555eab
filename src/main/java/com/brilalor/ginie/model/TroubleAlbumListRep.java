/*
 * Parses the XML reply in troubleList into TroubleAlbumData records. xmlParserList tracks the
 * current start tag, creates a record at each item start, copies text from idx, memo, regDate, tno
 * and img into it and adds it to the caller's list when the item ends. Only idx is converted to a
 * number; the other fields are kept as text.
 */
package com.brilalor.ginie.model;

import com.brilalor.ginie.TroubleDetailActivity;
import com.brilalor.ginie.util.TroubleAlbumData;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TroubleAlbumListRep extends MsgBody
{
	private String code;
	private String errormsg;
	/**
	 * XML text of the reply; set it before calling xmlParserList.
	 */
	private String troubleList;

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

	public String getTroubleList() {
		return troubleList;
	}

	public void setTroubleList(String troubleList) {
		this.troubleList = troubleList;
	}

	/**
	 * Returns false for a null list or any exception while parsing, true otherwise even when no
	 * items are found; items closed before a failure remain in list.
	 */
	public boolean xmlParserList(List<TroubleAlbumData> list, TroubleDetailActivity parent)
	{
		if(list == null)  return false;

		// Clearing first means the list holds only this reply's records after a full parse.
		list.clear(); // if already item exist, all clear
	 
        TroubleAlbumData info = null;
        boolean bSuccess = true;
        boolean data = false;
		 
        try
        {
        	XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
        	XmlPullParser xpp = parserCreator.newPullParser();
            xpp.setInput( new StringReader( troubleList) );
	        int parserEvent = xpp.getEventType();
	        String tag = "" ;

	        while (parserEvent != XmlPullParser.END_DOCUMENT ) {
	             switch( parserEvent )
	             {
	                    case XmlPullParser.START_TAG :// parser is at a start tag
	                                tag = xpp.getName();
	                                if(tag.equals("item"))
	                                {
	                                    data = true;   
	                                    // A second item start before the first closes replaces the
	                                    // unclosed record, which is lost.
	                                    info = new TroubleAlbumData();
	                                }
	                                break ;

	                    case XmlPullParser.END_TAG :// parser is at an end tag
	                	            if(xpp.getName().equals("item"))
	                	            {
	                	            	if( info != null && data )
	                	            	   list.add(info);
	                	            	 info = null;
	                	            }
	                	            // Clearing the tag on every end tag keeps whitespace between
	                	            // elements from being written into a field.
	                	            tag = "";
	     				break;

	                    case XmlPullParser.TEXT : //parser is at the text between tags
				                String val = xpp.getText() ;

				                if(tag.equals("idx")) 
				                {
				                	if(info != null) 
				                	{  
				                		// A non-numeric idx leaves the record's default.
				                		try {  info.idx = Integer.parseInt(val);   }
				                		catch (Exception e) {}
				                	} 				                	
				                }
				                else if(tag.equals("memo")) 
				                {
				                	// memo is stored in comment.
				                	if(info != null) 
				                	{ 
				                	   try {  info.comment = val;   }
				                	   catch (Exception e) {}
				                	}
				                }
				                else if(tag.equals("regDate")) 
				                {
				                	if(info != null) 
				                	{				                		
				                	   // regDate stays the text sent in the reply, with no unit
				                	   // conversion.
				                	   try {  info.regdate = val;   }
				                	   catch (Exception e) {} 
				                	}
				                }
				                else if(tag.equals("tno")) 
				                {
						         	if(info != null) 
						         	{				                		
						         	   try {  info.tno = val;   }
							         	catch (Exception e) {}
						         	}		
				                }
				                else if(tag.equals("img")) 
				                {
				                	// img is stored in imgurl.
				                	if(info != null)
				                	{
				                	  try {  info.imgurl = val;   }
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
        	// Only the trace is printed; the caller sees false.
        	e.printStackTrace();
        	bSuccess = false;
        }
        
		return bSuccess;
	}	
}
