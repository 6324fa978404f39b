/*
 * Callback for a page load, carrying an id with configuration and hint JSON.
 */
package com.lanraria.android.objectmodel;

public interface SiteCoachJavaScriptInterface
{
	void onPageLoad(String id, String configJson, String hintJson);
}
