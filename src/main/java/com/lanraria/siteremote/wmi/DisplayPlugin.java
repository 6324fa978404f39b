/*
 * Reports one "display" instance with the resolution, refresh rate and pixel depth of the default
 * display. The constructor fetches the window manager once. getData reads the metrics, using the
 * real full-screen size when the API level allows, and fills the columns that hasColumn accepts.
 * Each "Current" column repeats the value of its plain counterpart.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayPlugin extends WmiPlugin
{
    private WindowManager windowManager;
    public DisplayPlugin(Context context)
    {
        // Null is rejected because the window manager is looked up right away from the context.
        if (context == null)
            throw new IllegalArgumentException("context is null");
        this.windowManager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
    }

    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        // These reads sit outside the try below, so an exception here propagates to the caller
        // instead of yielding an empty result.
        Display disp = this.windowManager.getDefaultDisplay();

        DisplayMetrics prim = new DisplayMetrics();
        disp.getMetrics(prim);

        // Below API 17 there is no getRealMetrics, so physical reuses the getMetrics values and
        // app stays null, which leaves out both AppArea columns.
        DisplayMetrics physical = prim;
        DisplayMetrics app = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            physical = new DisplayMetrics();
            // From API 17, physical holds the full real size and app keeps the getMetrics values.
            // For example, a 1080x2400 screen may report 1080x2400 here but a smaller height for
            // app.
            disp.getRealMetrics(physical);

            app = prim;
        }

        try
        {
            WmiInstance instance = new WmiInstance("display");
            if (this.hasColumn("VerticalResolution"))
                instance.properties.add(new WmiProperty("VerticalResolution", "20", Integer.toString(physical.heightPixels)));
            if (this.hasColumn("AppAreaVerticalResolution") && app != null)
                instance.properties.add(new WmiProperty("AppAreaVerticalResolution", "20", Integer.toString(app.heightPixels)));
            if (this.hasColumn("CurrentVerticalResolution"))
                instance.properties.add(new WmiProperty("CurrentVerticalResolution", "20", Integer.toString(physical.heightPixels)));
            if (this.hasColumn("HorizontalResolution"))
                instance.properties.add(new WmiProperty("HorizontalResolution", "20", Integer.toString(physical.widthPixels)));
            if (this.hasColumn("AppAreaHorizontalResolution") && app != null)
                instance.properties.add(new WmiProperty("AppAreaHorizontalResolution", "20", Integer.toString(app.widthPixels)));
            if (this.hasColumn("CurrentHorizontalResolution"))
                instance.properties.add(new WmiProperty("CurrentHorizontalResolution", "20", Integer.toString(physical.widthPixels)));
            if (this.hasColumn("RefreshRate"))
                instance.properties.add(new WmiProperty("RefreshRate", "20", Integer.toString((int)disp.getRefreshRate())));
            if (this.hasColumn("CurrentRefreshRate"))
                instance.properties.add(new WmiProperty("CurrentRefreshRate", "20", Integer.toString((int)disp.getRefreshRate())));
            if (this.hasColumn("Primary"))
                instance.properties.add(new WmiProperty("Primary", "8", "true"));
            if (this.hasColumn("BitsPerPixel"))
            {
                PixelFormat fmt = new PixelFormat();
                // getPixelFormatInfo fills fmt for the display's format code, and only its
                // bitsPerPixel is used. The same lookup is repeated for CurrentBitsPerPixel.
                PixelFormat.getPixelFormatInfo(disp.getPixelFormat(), fmt);
                instance.properties.add(new WmiProperty("BitsPerPixel", "3", Integer.toString(fmt.bitsPerPixel)));
            }
            if (this.hasColumn("CurrentBitsPerPixel"))
            {
                PixelFormat fmt = new PixelFormat();
                PixelFormat.getPixelFormatInfo(disp.getPixelFormat(), fmt);
                instance.properties.add(new WmiProperty("CurrentBitsPerPixel", "3", Integer.toString(fmt.bitsPerPixel)));
            }
            result.instances.add(instance);
        }
        catch (Throwable e)
        {
            System.out.print("Failed data storage wmi information: " + e.getMessage());
        }

        return result;
    }
}
