/*
 * Holds one entry's idx, cate, img and title text, filled by GoodListRep.
 */
package com.brilalor.ginie.model;

public class GoodListItem extends MsgBody
{
	public String idx;
	public String cate;
	public String img;
	public String title;
	
}
