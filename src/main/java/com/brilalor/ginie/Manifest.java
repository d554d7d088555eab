/*
 * Constant names of this app's two custom permissions, kept as strings for code use.
 */
package com.brilalor.ginie;

public final class Manifest {
	public static final class permission {
		public static final String BROADCAST_DETECT = "com.brilalor.ginie.broadcast.permission.BROADCAST_DETECT";
		public static final String C2D_MESSAGE = "com.brilalor.ginie.permission.C2D_MESSAGE";
	}
}
