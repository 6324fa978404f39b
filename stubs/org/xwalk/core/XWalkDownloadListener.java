// Stand-in for Crosswalk's download listener (see XWalkView).
package org.xwalk.core;

import android.content.Context;

public abstract class XWalkDownloadListener {
	public XWalkDownloadListener(Context context) {
	}

	public abstract void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
