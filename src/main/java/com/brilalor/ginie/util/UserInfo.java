/*
 * Serializable record of one user's fields; the constructor sets every number to 0 and every
 * string to empty, never null.
 */
package com.brilalor.ginie.util;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public long uno;
	public long regdate;
	public String name;
	public String birth;
	public String hp;
	public int gender;
	public String etc;
	public long last_measured;
	
	public UserInfo() {
		uno = 0;
		regdate = 0;
		name = "";
		birth = "";
		hp = "";
		gender = 0;
		etc = "";
		last_measured = 0;
	}

}
