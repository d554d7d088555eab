/*
 * Holds the message code and the path index for each server operation. Operation N, from 1 for
 * login through 11 for the album list, has an Ask code of N*1000 and a Rep code of N*1000+1, both
 * tied to URI index N-1. DispatchInfo.getPath turns that index into an entry of mPath through
 * getPath.
 */
package com.brilalor.ginie.http;

public class DispatchCode {
	
	/**
	 * These are plain statics rather than constants, so they must stay declared above the
	 * DispatchInfo fields: static initializers run in text order, and a later declaration would
	 * leave each DispatchInfo holding 0. Each DispatchInfo copies the value at class load, so
	 * assigning these fields afterwards does not change it.
	 */
	public static int URI_LOGIN			= 0;
	public static int URI_REG			= 1;
	public static int URI_SETTING		= 2;
	public static int URI_GETINFO		= 3;
	public static int URI_POLICY		= 4;
	public static int URI_GOODLIST		= 5;
	public static int URI_ANALYSISLIST	= 6;
	public static int URI_CATELIST		= 7;
	public static int URI_TROUBLELIST	= 8;
	public static int URI_REGTROUBLE	= 9;
	public static int URI_TROUBLEALBUMLIST = 10;
	
	/**
	 * Indexed by the URI_ values, so entries must keep that order with one entry per index. Every
	 * operation currently maps to the same path.
	 */
	private static final String[] mPath = {
			"/msg/",	/** URI_LOGIN 		*/
			"/msg/",	/** URI_REG 		*/
			"/msg/",	/** URI_SETTING 	*/
			"/msg/",	/** URI_GETINFO 	*/
			"/msg/",	/** URI_POLICY 		*/
			"/msg/",	/** URI_GOODLIST 	*/
			"/msg/",	/** URI_ANALYSISLIST*/
			"/msg/",	/** URI_CATELIST	*/
			"/msg/",	/** URI_TROUBLELIST	*/
			"/msg/",	/** URI_REGTROUBLE	*/
			"/msg/",	/** URI_TROUBLEALBUMLIST	*/
						
	};
	
	public final static DispatchInfo LoginAsk  		  = new DispatchInfo(1000 ,URI_LOGIN);
	public final static DispatchInfo LoginRep  		  = new DispatchInfo(1001 ,URI_LOGIN);
	public final static DispatchInfo RegAsk			  = new DispatchInfo(2000 ,URI_REG);
	public final static DispatchInfo RegRep			  = new DispatchInfo(2001 ,URI_REG);
	public final static DispatchInfo SettingAsk		  = new DispatchInfo(3000 ,URI_SETTING);
	public final static DispatchInfo SettingRep		  = new DispatchInfo(3001 ,URI_SETTING);
	public final static DispatchInfo GetInfoAsk		  = new DispatchInfo(4000 ,URI_GETINFO);
	public final static DispatchInfo GetInfoRep		  = new DispatchInfo(4001 ,URI_GETINFO);
	public final static DispatchInfo PolicyAsk	 	  = new DispatchInfo(5000 ,URI_POLICY);
	public final static DispatchInfo PolicyRep	 	  = new DispatchInfo(5001 ,URI_POLICY);	
	public final static DispatchInfo GoodListAsk	  = new DispatchInfo(6000 ,URI_GOODLIST);
	public final static DispatchInfo GoodListRep	  = new DispatchInfo(6001 ,URI_GOODLIST);
	public final static DispatchInfo AnalysisListAsk  = new DispatchInfo(7000 ,URI_ANALYSISLIST);
	public final static DispatchInfo AnalysisListRep  = new DispatchInfo(7001 ,URI_ANALYSISLIST);
	public final static DispatchInfo CateListAsk	  = new DispatchInfo(8000 ,URI_CATELIST);
	public final static DispatchInfo CateListRep	  = new DispatchInfo(8001 ,URI_CATELIST);
	public final static DispatchInfo TroubleListAsk   = new DispatchInfo(9000 ,URI_TROUBLELIST);
	public final static DispatchInfo TroubleListRep   = new DispatchInfo(9001 ,URI_TROUBLELIST);
	public final static DispatchInfo RegTroubleAsk    = new DispatchInfo(10000 ,URI_REGTROUBLE);
	public final static DispatchInfo RegTroubleRep    = new DispatchInfo(10001 ,URI_REGTROUBLE);
	public final static DispatchInfo TroubleAlbumListAsk  = new DispatchInfo(11000 ,URI_TROUBLEALBUMLIST);
	public final static DispatchInfo TroubleAlbumListRep  = new DispatchInfo(11001 ,URI_TROUBLEALBUMLIST);
	
	/**
	 * URI 코드에 해당하는 경로를 반환한다. 잘못된 코드이면 빈 문자열을 반환한다.
	 * 
	 * @param uriCode
	 *            URI 코드
	 * @return String 경로
	 */
	public static String getPath(int uriCode) {
		String path = "";
		
		// An index outside the table, such as getPath(11) or getPath(-1), throws
		// ArrayIndexOutOfBoundsException. The exception is printed and swallowed, so the empty
		// string is returned.
		try {
			path = mPath[uriCode];
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}

}
