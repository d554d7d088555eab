/*
 * Defines integer result codes: zero is success, HTTP and engine failures are small negatives from
 * -1 to -12, and database failures start at -1000. BookManagerProc compares a reply's arg1 only
 * against HTTP_SUCCESS, so every nonzero value counts as a failure.
 */
package com.brilalor.ginie.http;

/**
 * HTTPProtocol 모듈에서 사용하는 Error Code
 * 
 */
public class ErrorCode {
	
	public static final int ENGINE_NOT_INITIALIZED = -12;
	public static final int HTTP_ERR_SOCKETEXCEPTION = -11;
	public static final int HTTP_ERR_TIMEOUT = -10;
	public static final int HTTP_ERR_THREAD_INTERRUPTED = -9;
	public static final int HTTP_ERR_NONCE_INVALIDE = -8;
	public static final int HTTP_ERR_IOEXCPTION = -7;	
	
	/*
	 * Http Return Value 값	
	 */	 
	public static final int DB_ERR_VALUE_NULL = -1001;
	public static final int DB_ERR_DATABASE_NOT_OPENED = -1000;
	public static final int HTTP_ERR_URLFORM = -6;
	public static final int HTTP_ERR_UNKOWNMSG = -5;
	public static final int HTTP_ERR_RECVNODATA = -4;
	public static final int HTTP_ERR_MAKEMSG = -3;
	public static final int HTTP_ERR_PARSING = -2;
	public static final int HTTP_ERROR = -1;

    public static final int HTTP_SUCCESS = 0;	
}
