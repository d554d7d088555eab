package stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the scanner's side of a USB connection (part of the scanner stand-in, see Scanner),
 * replacing Robolectric's UsbDeviceConnection shadow. After an OUT transfer, IN transfers of 15360
 * bytes return the next tenth of the frame, at about ten frames a second, and an IN transfer of 30
 * bytes returns a reading: byte 1 the water value, bytes 2 and 3 the temperature in tenths. As
 * Android's own UsbDeviceConnection does, it refuses a buffer shorter than the length given.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection {
	public static final int SLICE = 15360;
	public static final int READING = 30;
	private static final long SLICE_MILLIS = 10;

	private int mSlice;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (length < 0 || length > (buffer == null ? 0 : buffer.length)) {
			throw new IllegalArgumentException("Buffer start or length out of bounds.");
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			mSlice = 0;
			return length;
		}
		if (length == READING) {
			buffer[1] = (byte) Scanner.water;
			buffer[2] = (byte) (Scanner.temperatureTenths >> 8);
			buffer[3] = (byte) Scanner.temperatureTenths;
			return READING;
		}
		if (length == SLICE && (mSlice + 1) * SLICE <= Scanner.frame.length) {
			try {
				Thread.sleep(SLICE_MILLIS);
			} catch (InterruptedException e) {
				return -1;
			}
			System.arraycopy(Scanner.frame, mSlice++ * SLICE, buffer, 0, SLICE);
			return SLICE;
		}
		return -1;
	}
}
