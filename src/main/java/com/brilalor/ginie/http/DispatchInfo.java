/*
 * Pairs a message code with an index into DispatchCode's path table. getPath resolves the index on
 * each call, so an index outside the table yields an empty string.
 */
package com.brilalor.ginie.http;

public class DispatchInfo {
	private int messageCode = 0;
	private int uriCode = 0;
	
	public int getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(int messageCode) {
		this.messageCode = messageCode;
	}

	public int getUriCode() {
		return uriCode;
	}
	
	public void setUriCode(int uriCode) {
		this.uriCode = uriCode;
	}
	
	public String getPath() {
		return DispatchCode.getPath(uriCode);
	}
	
	public DispatchInfo(int messageCode, int uriCode) {
		this.messageCode = messageCode;
		this.uriCode = uriCode;
	}
}
