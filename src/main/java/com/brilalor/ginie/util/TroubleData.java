/*
 * Serializable trouble record that TroubleListAdapter stores as a row tag and passes to
 * TroubleDetailActivity as the "data" extra.
 */
package com.brilalor.ginie.util;

import java.io.Serializable;

public class TroubleData implements Serializable {
	private static final long serialVersionUID = 1L;
	public long uno;
	public String name; //이름
	public long idx;
	public int state;
		
	public String cateno; //고민카테고리idx
	public String comment; //고민내용
	public String imgurl;
	public String regdate; //등록일
	public String cate; //고민카테고리 텍스트	
	public long moddate; //갱신날자	
}
