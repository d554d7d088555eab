/*
 * Parses the XML reply in goodList into GoodListItem objects. xmlParserList walks it with a pull
 * parser, opening an item at each item start tag, copying the text of idx, cate, img and title
 * into it and appending it when the item closes. A code tag anywhere updates the stored code, and
 * the value "N" stops parsing at once with a false result.
 */
package com.brilalor.ginie.model;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoodListRep extends MsgBody
{
	private String code;
	private String errormsg;
	private String goodList;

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

	public String getGoodList() {
		return goodList;
	}

	public void setGoodList(String goodList) {
		this.goodList = goodList;
	}
	
	public boolean xmlParserList(List<GoodListItem> list)
	{
		if(list == null)  return false;

		list.clear(); // if already item exist, all clear
	       
		// Unlike the other reply parsers here, success starts false and becomes true only after
		// the whole document is read, so both exceptions and the early return report false.
		boolean bSuccess = false;
		boolean data = false;
		
		GoodListItem info = null;
		 
        try {
        	XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
        	XmlPullParser xpp = parserCreator.newPullParser();
            xpp.setInput( new StringReader( goodList ) );
	        int parserEvent = xpp.getEventType();
	        String tag = "" ;

	        while (parserEvent != XmlPullParser.END_DOCUMENT ) {
	             switch( parserEvent ){
	                    case XmlPullParser.START_TAG :// parser is at a start tag
	                                tag = xpp.getName();
	                                if(tag.equals("item"))
	                                {
	                                    data = true;
	                                    info = new GoodListItem();
	                                }
	                                break ;

	                    case XmlPullParser.END_TAG :// parser is at an end tag
	                	            if(xpp.getName().equals("item"))
	                	            {
	                	            	if(info != null && data)
	                	            	   list.add(info);
	                	            	
	                	            	info = null;
	                	            }
	                	            tag = "";
	     				break;

	                    case XmlPullParser.TEXT : //parser is at the text between tags
				                String val = xpp.getText() ;

				                if(tag.equals("code"))
				                {
				            	   setCode(val);
				            	   // Example: <code>N</code> after two items returns false with
				            	   // those two items already in list and code set to "N"; the same
				            	   // tag before any item returns false with list empty.
				            	   if(val.equals("N"))
				            	     return false;
				                }
				                else if(tag.equals("idx"))
				                {
				                	// Fields are kept as raw strings, so no number parsing can
				                	// fail here.
				                	if(info != null) info.idx = val;
				                }
				                else if(tag.equals("cate"))
				                {
				                	if(info != null) info.cate = val;
				                }
				                else if(tag.equals("img"))
				                {
				                	if(info != null) info.img = val;
				                }
				                else if(tag.equals("title"))
				                {
				                	if(info != null) info.title = val;
				                }
				     			break;
	             }
	             parserEvent = xpp.next();
	        }
	        // Reached only when END_DOCUMENT ends the loop.
	        bSuccess = true;
        } 
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		return bSuccess;	
	}
}
