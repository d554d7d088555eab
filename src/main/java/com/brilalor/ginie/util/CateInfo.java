package com.brilalor.ginie.util;

/**
 * Plain holder; the fields are public and nothing here sets or checks them.
 */
public class CateInfo {
	public long uid;		// 본인의 cateno
	public String name;		// 본인의 name
	public int idx;			// 본인의 index
}
