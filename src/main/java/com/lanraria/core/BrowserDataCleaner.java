/*
 * Wipes browser-related private data according to logout flags read from the configuration.
 * applyConfiguration must run first, because it sets the flags and the persistent-cookie and
 * geolocation URL lists that deletePrivateData reads, and it grants geolocation to the listed
 * origins. clearSession has the root app clear its own data on the UI handler and waits for that.
 * It then calls deletePrivateData with the configured web storage, cookie and other-data flags.
 * deletePrivateData clears WebView storage, all cookies except those of the persistent URLs, and
 * other data such as saved credentials, form data, clipboard and downloads.
 */
package com.lanraria.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import app.settings.Configuration2;
import common.util.device.DeviceEnvironment;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.ui.UIHandler;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

public class BrowserDataCleaner implements PrivateDataCleaner{
    private ContextProvider contextProvider;
	private UIHandler uiHandler;

	private boolean deleteWebStorage;
    private boolean deleteCookies;
    private boolean deleteTempFiles;
    private boolean deleteHistory;
	private boolean deleteOtherData;
	private List<String> persistentCookieUrls;
    private List<String> geolocationUrls;

    private HttpAuthCache authStore;
    private DeviceEnvironment environment;
    private DownloadTracker downloadManager;
    private ClipboardManager clipboardManager;
    private RootAppHolder rootAppProvider;
    
    @Inject
    public BrowserDataCleaner (ContextProvider contextProvider, HttpAuthCache authStore, UIHandler uiThread, DeviceEnvironment environment, DownloadTracker downloadManager, RootAppHolder rootAppProvider ) {
        this.contextProvider= contextProvider;
        this.uiHandler = uiThread;

        this.authStore= authStore;
        this.environment= environment;
        this.downloadManager = downloadManager;
        this.clipboardManager = (ClipboardManager) contextProvider.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        this.rootAppProvider = rootAppProvider;
    }

    /**
     * Depth-first: children are deleted before the entry itself, since a non-empty directory can't
     * be deleted. Failed deletes are ignored and don't stop the walk.
     */
    private void deleteRecursively(File f )
    {
    	deleteChildren(f);
    	f.delete();
    }

    private void deleteChildren(File folder) {
        if (folder.isDirectory()) {
            // list() returns null when the folder can't be read, and that case is treated as
            // empty.
            String[] files = folder.list();
            if ( files != null )
            {
            	for ( String filename : files) {
            		deleteRecursively(new File(folder, filename));
            	}
            }
        }
    }

	/**
	 * Runs on the UI handler; setting the event afterwards releases the thread waiting in
	 * clearSession.
	 */
	private void clearRootApp(final AppInstance rootApp, final ManualResetEvent resetEvent)
	{
		rootApp.clearPrivateData(deleteTempFiles, deleteHistory, deleteOtherData);
		resetEvent.set();
	}

	private void allowGeolocationUrls(GeolocationPermissions geoLoc) {
		for( String uri : geolocationUrls )
        {
        	URI url = URI.create(uri);
        	try {
				geoLoc.allow(new URI(url.getScheme(), null, url.getHost(), url.getPort(), null, null, null).toString() );
			} catch (URISyntaxException e) { }
        }
	}

	@Override
	public void clearSession() {
		AppInstance rootApp = rootAppProvider.get();
		if ( rootApp != null)
		{
			final ManualResetEvent resetEvent = new ManualResetEvent(false);
			// The caller blocks until clearRootApp sets the event; an interrupt ends the wait
			// early and cleanup continues without waiting for the root app.
			uiHandler.post( () -> {clearRootApp(rootApp, resetEvent);} );
		
			try {
				resetEvent.await();
			} catch (InterruptedException e) {}
		}
		// Temp files and history are passed only to the root app; here only web storage, cookies
		// and other data are handled.
		deletePrivateData(deleteWebStorage, deleteCookies, deleteOtherData);
	}

	@Override
	public void applyConfiguration(Configuration2 configuration) {
        // Each flag is true only for the text "true" in any letter case; any other text, including
        // empty, means false.
        deleteWebStorage = (configuration.getString("Security/Logout/DeleteWebStorage/text()").equalsIgnoreCase("true") );
        deleteCookies= (configuration.getString("Security/Logout/DeleteCookies/text()").equalsIgnoreCase("true") );
        deleteTempFiles=(configuration.getString("Security/Logout/DeleteTempFiles/text()").equalsIgnoreCase("true") );
        deleteHistory=(configuration.getString("Security/Logout/DeleteHistory/text()").equalsIgnoreCase("true") );
        deleteOtherData=(configuration.getString("Security/Logout/DeleteOtherData/text()").equalsIgnoreCase("true") );
        persistentCookieUrls = configuration.getStrings("Security/PersistentCookies/URLs/Values", "Entry");
        geolocationUrls = configuration.getStrings("Security/GeolocationPermissions/URLs/Values", "Entry");
        
        // Grants take effect when the configuration is applied, not only after a cleanup.
        allowGeolocationUrls(GeolocationPermissions.getInstance());    
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void deletePrivateData(boolean webStorage, boolean cookies, boolean others)
	{
	    Context context = contextProvider.getContext();
	    Intent waitForDeletion = new Intent ( "com.lanraria.android.watchdog.WAIT");
	    // Sent before any deletion, the WAIT broadcast carries a deadline 60000 ms ahead on the
	    // uptimeMillis clock.
	    waitForDeletion.putExtra("waitUntil", SystemClock.uptimeMillis() +60000);
	    context.sendBroadcast(waitForDeletion);

		if ( webStorage )
        	WebStorage.getInstance().deleteAllData();

		if ( cookies )
        {
        	CookieManager col = CookieManager.getInstance();
        	// Cookies of the persistent URLs are saved, all cookies are removed, then the saved
        	// ones are written back. A URL with no cookie maps to null and is not restored, and
        	// duplicate URLs collapse into one map key.
        	HashMap<String, String> persistentCookieSnapshot = new HashMap<String, String>(persistentCookieUrls.size());
        	
        	for( String url : persistentCookieUrls )
        	{
        		persistentCookieSnapshot.put(url, col.getCookie( url ));
        	}
    		col.removeAllCookie();
    		
        	for( String url : persistentCookieSnapshot.keySet() )
        	{
        		String value = persistentCookieSnapshot.get( url);
        		if ( value != null )
        		{
        			col.setCookie(url, value);
        		}
        	}
    		// Flushes the removal and the restored cookies to storage.
    		CookieSyncManager.getInstance().sync();
        }
    	
    	if ( others) 
    	{
    		WebViewDatabase db = WebViewDatabase.getInstance(context);
    		db.clearHttpAuthUsernamePassword();
    		db.clearFormData();
    		authStore.clear();
    		
    		GeolocationPermissions geoLoc = GeolocationPermissions.getInstance();
    		geoLoc.clearAll();
    		// clearAll also drops the configured grants, so they are granted again right after.
    		allowGeolocationUrls(geoLoc);
    		
    		// The clipboard is emptied by replacing its primary clip with empty plain text.
    		clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
    		
    		// Only downloads enqueued through the DownloadTracker are removed.
    		downloadManager.removeAllDownloads();
    		
			// Only the contents of Downloads/LanraRia are removed; the folder itself stays.
			deleteChildren(new File( Environment.getExternalStoragePublicDirectory(
			        Environment.DIRECTORY_DOWNLOADS), "LanraRia" ) );
		}
	}

}
