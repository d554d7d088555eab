/*
 * Serializable album entry whose fields all start as empty strings or zero, so none begins null.
 */
package com.brilalor.ginie.util;

import java.io.Serializable;

public class TroubleAlbumData implements Serializable {
	private static final long serialVersionUID = 1L;
	public String tno = "";
	public Integer idx = 0;
	public String comment = "";
	public String regdate = ""; //등록일	
	public String imgurl = "";  //이미지url
}
