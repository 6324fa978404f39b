/*
 * Describes the default display as one "display" instance: height, width, refresh rate, a fixed
 * primary flag and bits per pixel. Each value is offered under both a plain and a Current column
 * name, so either query form gets the same number. The window manager is looked up once in the
 * constructor, and the display is read again on every getData call.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Represents data of the default display in Windows WMI compliant
 * format.
 * 
 */
public class DisplayPlugin extends WmiPlugin {
	/**
	 * Fetched once from the context; the context itself is not kept.
	 */
	private WindowManager windowManager;

	/**
	 * Initializes instance of DisplayPlugin class.
	 * 
	 * @param context
	 *            Application context.
	 */
	public DisplayPlugin(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
    WmiResult getData() {

		WmiResult wmiResult = new WmiResult();

		// The display is fetched on each call, so width and height follow the current orientation.
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		try {
			WmiInstance instance = new WmiInstance("display");

			if (hasColumn("VerticalResolution")) {
				instance.properties.add(new WmiProperty("VerticalResolution",
						"20", Integer.toString(display.getHeight())));
			}
			
			if (hasColumn("CurrentVerticalResolution")) {
				instance.properties.add(new WmiProperty(
						"CurrentVerticalResolution",
						"20", Integer.toString(display.getHeight())));
			}

			if (hasColumn("HorisontalResolution")) {
				instance.properties.add(new WmiProperty("HorisontalResolution",
						"20", Integer.toString(display.getWidth())));
			}
			
			if (hasColumn("CurrentHorizontalResolution")) {
				instance.properties.add(new WmiProperty(
						"CurrentHorizontalResolution",
						"20", Integer.toString(display.getWidth())));
			}

			if (hasColumn("RefreshRate")) {
				// The refresh rate is a float in frames per second, and the int cast truncates it,
				// so 59.94 becomes 59.
				instance.properties.add(new WmiProperty("RefreshRate",
						"20", Integer.toString((int)display.getRefreshRate())));
			}
			
			if (hasColumn("CurrentRefreshRate")) {
				instance.properties.add(new WmiProperty("CurrentRefreshRate",
						"20", Integer.toString((int)display.getRefreshRate())));
			}

			if (hasColumn("Primary")) {
				instance.properties.add(new WmiProperty("Primary",
						"8", "true"));
			}

			if (hasColumn("BitsPerPixel")) {
				// getPixelFormatInfo fills bitsPerPixel for the display's format constant; for
				// example, RGBA_8888 gives 32. Both bits-per-pixel blocks repeat the lookup, so
				// each works when only one of the two columns is requested.
				PixelFormat pixelFormat = new PixelFormat();
				PixelFormat
						.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);

				instance.properties.add(new WmiProperty("BitsPerPixel",
						"3", Integer.toString(pixelFormat.bitsPerPixel)));
			}

			if (hasColumn("CurrentBitsPerPixel")) {
				PixelFormat pixelFormat = new PixelFormat();
				PixelFormat
						.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);

				instance.properties.add(new WmiProperty("CurrentBitsPerPixel",
						"3", Integer.toString(pixelFormat.bitsPerPixel)));
			}

			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed data storage wmi information: "
					+ e.getMessage());
		}

		return wmiResult;
	}
}
