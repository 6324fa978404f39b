// Stand-in for the Radaee PDF core's global settings (see Document). c activates the library's
// licence: like every licence service here it refuses. The fields are kept as given.
package com.radaee.pdf;

import android.app.Activity;

public class Global {
	/** Zoom limit. */
	public static float l;
	/** Default view mode. */
	public static int s;
	/** Render quality. */
	public static int r;
	/** Page background colour. */
	public static int B;
	/** Debug output. */
	public static boolean D;

	public static boolean c(Activity activity, int licenseType, String company, String mail, String key) {
		return false;
	}

	public static void d() {
	}
}
