package stub;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB skin scanner, which is not part of this repo: a device with vendor 0x10C4
 * and product 3, attached to Robolectric's UsbManager with permission, with one interface holding a
 * bulk IN and a bulk OUT endpoint. ShadowScannerConnection plays the device's side of UsbController's
 * protocol with the picture and readings given here.
 */
public class Scanner {
	public static final int WIDTH = 320, HEIGHT = 240;

	/** The frame the device sends: WIDTH x HEIGHT pixels, little-endian RGB565. */
	static byte[] frame = new byte[WIDTH * HEIGHT * 2];
	/** Byte 1 of a reading. */
	static int water;
	/** Bytes 2 and 3 of a reading, big-endian, in tenths of a degree. */
	static int temperatureTenths;

	static UsbDevice device;

	/** Attaches the device, which will show the picture (scaled to 320x240) and give the readings. */
	public static UsbDevice attach(BufferedImage picture, int waterValue, int temperatureInTenths) {
		BufferedImage scaled = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(picture.getScaledInstance(WIDTH, HEIGHT, Image.SCALE_SMOOTH), 0, 0, null);
		byte[] rgb565 = new byte[WIDTH * HEIGHT * 2];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c = scaled.getRGB(x, y);
				int p = ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
				int i = (y * WIDTH + x) * 2;
				rgb565[i] = (byte) p;
				rgb565[i + 1] = (byte) (p >> 8);
			}
		}
		frame = rgb565;
		water = waterValue;
		temperatureTenths = temperatureInTenths;

		UsbInterface usbInterface = new UsbInterface(0, 0, "scanner", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		Class<?> reader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
		device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
				ClassParameter.from(int.class, 0x10C4),
				ClassParameter.from(int.class, 3),
				ClassParameter.from(int.class, UsbConstants.USB_CLASS_VENDOR_SPEC),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "Ginie"),
				ClassParameter.from(String.class, "Skin scanner"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }),
				ClassParameter.from(reader, Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] { reader },
						(proxy, method, args) -> null)),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Detaches the device and sends the detach broadcast that the screens listen for. */
	public static void detach() {
		shadowOf(usbManager()).removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}
}
