/*
 * Browser navigation contract: history as JSON, URL navigation, back, forward, home, reload, stop
 * and state queries.
 */
package com.lanraria.android.objectmodel;

public interface BrowserInterface {

	public String getHistoryJson(final int delta);
	
	public void navigate(String url);
	
	public void goBack();
	
	public void goForward();
	
	public void goHome();
		
	public void reload();
	
	public void stop();
	
	public String getUrl();
	
	public boolean canGoBack();
	
	public boolean canGoForward();	
}
