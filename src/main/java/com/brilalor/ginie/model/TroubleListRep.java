/*
 * Holds a skin-trouble list response made of a code, an error message and raw XML text, and splits
 * that XML into two caller-supplied lists. xmlParserList clears both lists and walks the XML with
 * a pull parser. For each item element it fills a TroubleData from the child elements' text. On
 * the item's end tag it adds the data to the progress list when state is 0, or to the finish list
 * otherwise. troubleList must be set before parsing.
 */
package com.brilalor.ginie.model;

import com.brilalor.ginie.TroubleListActivity;
import com.brilalor.ginie.util.TroubleData;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//==================================================================
//피부트러블-현재,이력
//==================================================================
public class TroubleListRep extends MsgBody {
	private String code;
	private String errormsg;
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
	
	//xml 파싱 
	public boolean xmlParserList(List<TroubleData> listProgress,List<TroubleData> listFinish, TroubleListActivity activity){
		// Null lists return false before anything is cleared or parsed.
		if(listProgress == null || listFinish == null){
			return false;
		}
		// Set when an added item's img text is missing or empty; items are still added, but the
		// method then returns false.
		boolean isShowEmptyTrouble = false;

		// Clearing first means that if parsing fails, both lists keep only the items added before
		// the exception.
		listProgress.clear();
		
		listFinish.clear();
		
		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = parserCreator.newPullParser();
			
			// A null troubleList makes StringReader throw, which the outer catch turns into false.
			xpp.setInput( new StringReader( troubleList ) );
			
			int eventType = xpp.getEventType();
			TroubleData trouble_data = null;
			// Name of the element whose text comes next; it is reset on every end tag, so
			// whitespace between elements matches no field.
			String currentString = "";
			// Set at the first item start tag and never cleared afterwards.
			boolean isItem = false;
				
			//xml 내용 파싱		
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					// Only the closing item tag commits the collected data; other end tags just
					// reset currentString.
					if(xpp.getName().equals("item") ){
						// 값이 널값이 아니면 리스트에 추가		
						if(trouble_data != null && isItem){
							if(trouble_data.imgurl == null || trouble_data.imgurl.equals("")){
								isShowEmptyTrouble = true;
							}
							//피부트러블 상태에 따라 진행중 이력 나누어서 저장
							//상태 : 0이면  진행중, 1이면 이력
							if(trouble_data.state == 0) //상태 : 1이 넘어올경우 이력에 있는 자료
								listProgress.add(trouble_data);
							else
								listFinish.add(trouble_data);
						}
						// After this, text found outside an item is dropped by the null checks
						// below.
						trouble_data = null;
					}
					currentString="";
					break;
				case XmlPullParser.START_TAG:
					currentString = xpp.getName();
					if(currentString.equals("item") ){
						isItem = true;
						trouble_data = new TroubleData();
					}
					break;
				case XmlPullParser.TEXT:
					String strValue = xpp.getText();
					
					//피부트러블 고유번호 
					if(currentString.equals("idx") ){
						try{
							if(trouble_data != null){
								// Non-numeric text throws NumberFormatException, which is
								// swallowed, so the field keeps its earlier value.
								trouble_data.idx = Integer.parseInt(strValue);
							}
						} catch (Exception e) {}
					}
					
					//피부트러블 이름 
					else if(currentString.equals("name") ){
						try{
							if(trouble_data != null){
								trouble_data.name = strValue;
							}
						} catch (Exception e) {}
					}
					
					//피부분류 이름
					else if(currentString.equals("caname") ){
						try{
							if(trouble_data != null){
								trouble_data.cate = strValue;
							}
						} catch (Exception e) {}
					}
					
					//피부분류 번호
					else if(currentString.equals("cate") ){
						try{
							if(trouble_data != null){
								trouble_data.cateno = strValue;
							}
						} catch (Exception e) {}
					}
					
					//수정시간
					else if(currentString.equals("regDate")){
						try{
							if(trouble_data != null){
								// Seconds become milliseconds in long arithmetic, e.g. "1500"
								// gives 1500000, so large values don't overflow int.
								trouble_data.moddate = Integer.parseInt( strValue )*1000L;
							}
						} catch (Exception e) {}
					}
					
					//이용자의 고유번호
					else if(currentString.equals("uno") ){
						try{
							if(trouble_data != null){
								trouble_data.uno = Integer.parseInt(strValue);
							}
						} catch (Exception e) {}
					}
					
					//피부트러블 추가 날짜
					else if(currentString.equals("cdate") ){
						try{
							if(trouble_data != null){
								trouble_data.regdate = strValue;
							}
						} catch (Exception e) {}
					}
					
					//피부상태 설명
					else if(currentString.equals("note") ){
						try{
							if(trouble_data != null){
								trouble_data.comment = strValue;
							}
						} catch (Exception e) {}
					}
					
					//피부트러블 이미지 URL
					else if(currentString.equals("img") ){
						try{
							if(trouble_data != null){
								trouble_data.imgurl = strValue;
							}
						} catch (Exception e) {}
					}
					
					//피부 치료 상태
					//0:진행 / 1:종료
					else if(currentString.equals("state") ){
						if(trouble_data != null){
							try{
								trouble_data.state = Integer.parseInt( strValue );
							} catch (Exception e) {}
						}
					}
					break;
				}
				// The END_DOCUMENT case above never runs, because the loop stops as soon as next()
				// returns it.
				eventType = xpp.next();
			}
			// True only when every added item had a non-empty image URL.
			return !isShowEmptyTrouble;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// Reached only after an exception while parsing.
		return false;
	}
	
}
