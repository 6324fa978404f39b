/*
 * Passes the activity and fixed licence strings to the PDF library's Global, then assigns several
 * of its static fields; releaseLibrary calls Global.d().
 */
package com.lanraria.pdf;

import android.app.Activity;

import com.radaee.pdf.Global;

public class PdfLicense {

	public final static String MIME_TYPES[] = { 
	"application/pdf" };

	public static void setupLicense(Activity activity) {
		Global.c(activity, 2, "Example Vendor", "licensee@vendor.example",
				"YOUR-LICENSE-KEY");
		Global.l = 2.0f;
		Global.s = 0;
		Global.r = 3;
		Global.B = 0xFF525659;
		Global.D = false;
	}

	public static void releaseLibrary() {
		Global.d();
	}

}
