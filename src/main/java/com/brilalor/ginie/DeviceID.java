/*
 * Holds two int values, VID and PID, set by the constructor.
 */
package com.brilalor.ginie;

public class DeviceID  {
	int VID;
	int PID;

	public DeviceID( int vid, int pid ) {
		VID = vid;
		PID = pid;
	}
}
