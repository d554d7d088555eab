/*
 * Declares three no-argument callbacks, onUsbStopped, onErrorLooperRunningAlready and
 * onDeviceNotFound, for an implementer to handle.
 */
package com.brilalor.ginie;

public interface IUsbConnectionHandler {
	void onUsbStopped();
	void onErrorLooperRunningAlready();
	void onDeviceNotFound();
}
