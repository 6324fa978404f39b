/*
 * Loads the bundled scripts/init.js asset and runs it in every WebView it is given. init reads the
 * asset as UTF-8 text through readToEnd, wraps it in a javascript: URL and loads that URL into
 * each view.
 */
package com.lanraria.android.browser;

import android.content.Context;
import android.webkit.WebView;

import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

@RPCInterface("environment.lanraRia")
public class Bootstrapper {
	List<WebView> webviews;
	Context context;
	
	public Bootstrapper(Context context, List<WebView> webviews) {
		this.webviews = webviews;
		this.context = context;
	}
	
	public void init() {
		try {
			InputStream fs = context.getAssets().open("scripts/init.js");
			// The javascript: prefix makes loadUrl run the text as script in the current page.
			String script = String.format("javascript:%s", readToEnd(fs, "UTF-8"));
			for (WebView webview : webviews) {
				webview.loadUrl(script);
			}
		} catch (IOException e) {
			// Read failures are logged with code 1000 and swallowed, so no WebView gets the
			// script.
			Log.e(LogTags.DEFAULT, 1000, e.getMessage(), e);
		}
	}

	public boolean isService() {
		// Always false.
		return false;
	}		
	
	/**
	 * Reads an input stream to end using the specified character encoding.
	 * 
	 * @param is
	 *            input stream
	 * @param charset
	 *            character encoding (e.g. ASCII, CP1252, UTF-8)
	 * @return text value
	 * @throws IOException
	 */
	public static String readToEnd(InputStream is, String charset) throws IOException {
		BufferedReader reader;

		reader = new BufferedReader(new InputStreamReader(is, charset));

		// Text is read in 8K-character chunks; only the count actually read is appended.
		StringBuilder sb = new StringBuilder(8 * 1024);
		char[] buffer = new char[8 * 1024];
		int read = 0;
		while (-1 != (read = reader.read(buffer))) {
			sb.append(buffer, 0, read);
		}
		// Closing the reader also closes the stream passed in.
		reader.close();

		return sb.toString();
	}
}
