package com.brilalor.ginie.http;

/**
 * All state is static. The instance setters therefore change the values seen by every caller of
 * the static getters.
 */
public class Preference {
	
	private static String mUserId	 		= "";
	private static String mUserName	 		= "";
	private static String mServer 			= "192.168.0.1051";
	private static final int PORT_HTTP 		= 81;
	private static final int PORT_HTTPS 	= 443;
	private enum eUriScheme { HTTP, HTTPS };	
	/**
	 * Nothing in this class changes the scheme, so getProtocol returns "http" and getPort returns
	 * PORT_HTTP unless the ginie.port setting is given.
	 */
	private static eUriScheme mUriScheme = eUriScheme.HTTP;
	
	public void setUserId(String aUserId) {
		mUserId = aUserId;
	}
	
	
	public static String getUserId() {
		return mUserId;
	}
	
	public void  setUserName(String aUserName) {
		mUserName = aUserName;
	}
	
	public static String getUserName() {
		return mUserName;
	}
	
	/**
	 * 서버 주소를 얻는다. The system property ginie.server, when set, points it at another host.
	 * @return String
	 */
	public static String getServer() {
		return System.getProperty("ginie.server", mServer);
	}
	
	/**
	 * PORT의 값을 얻는다. The system property ginie.port, when set, replaces it.
	 * */
	public static int getPort() {
		return Integer.getInteger("ginie.port", mUriScheme == eUriScheme.HTTPS ? PORT_HTTPS : PORT_HTTP);
	}

	/**
	 * 설정 된 프로토콜 명 가져오기.
	 * 
	 * @return "https" 또는 "http"
	 */
	public static String getProtocol() {
		
		return isHttps() ? "https" : "http";
	}

	/**
	 * HTTPS가 사용되는지 확인하는 함수
	 */
	public static boolean isHttps() {
		return mUriScheme == eUriScheme.HTTPS;
	}
}
