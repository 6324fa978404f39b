/*
 * Read-only accessors for one back/forward history entry.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;

@SuppressWarnings("unused")
public interface WebHistoryItemInterface {

	Bitmap getFavicon();
	String getTitle();
	String getUrl();
	String getOriginalUrl();

}
