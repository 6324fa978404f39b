/*
 * Copies content bundled in the APK into the app's files directory on a background thread, and
 * redoes it after the installed version code changes. The constructor compares the installed
 * version code with the one saved in the default SharedPreferences and sets needsImport once.
 * prepare runs an ImportTask that unzips assets.zip into files/assets, then each
 * remoteApps/<name>/app.zip into files/apps/<name>/app_0. The version code is saved only when both
 * steps succeed; after an IOException it stays unsaved, so the next check asks for a reimport
 * again.
 */
package com.lanraria.core;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import io.files.FileUtils;

import com.google.inject.Inject;
import com.lanraria.util.ZipExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the assets bundled with the app.
 */
public class AssetImporter {
    ContextHolder contextProvider;
    PackageManagerProvider packageManagerProvider;
    
    /**
     * Installed version code from readVersionCode, or -1 when the package lookup fails; it is
     * written to preferences after a successful import.
     */
    int currentVersionCode;
    SharedPreferences preferences;
    
    /**
     * Key in the SharedPreferences instance that stores the app's version code (for automatic reimports after upgrade).
     */
    final String versionKey = "assets_version";
    
    /**
     * Nothing resets this after saveVersion, so while it is true each prepare call on this
     * instance deletes and re-extracts both directories.
     */
    boolean needsImport;
    
    @Inject
    public AssetImporter(ContextHolder contextProvider, PackageManagerProvider packageManagerProvider) {
        this.contextProvider = contextProvider;
        this.packageManagerProvider = packageManagerProvider;
        
        // Preferences must be loaded before shouldImport reads the saved version below.
        preferences = PreferenceManager.getDefaultSharedPreferences(contextProvider.getContext());
        
        // Must run before shouldImport, which compares this value with the saved one.
        currentVersionCode = readVersionCode();
        needsImport = shouldImport();
    }
    
    private void importRemoteApps() throws IOException {
        final File assetsDir = contextProvider.getContext().getFilesDir();
        final File remoteApps = new File(assetsDir, "apps");
        
        // Clear the remote apps if reimporting:
        if (needsImport && remoteApps.exists()) {
            // Removes the earlier extraction so that its files do not remain next to the newly
            // extracted ones.
            FileUtils.deleteDirectory(remoteApps, true, true);
        }
        
        // Import the apps to the appropriate location, passing any error on to the caller:
        if (!remoteApps.exists() && (remoteApps.isDirectory() || remoteApps.mkdirs())) {
            final AssetManager assets = contextProvider.getContext().getAssets();
            
            try {
                // Each name listed under the remoteApps asset folder is one app; for example
                // "demo" is read from remoteApps/demo/app.zip and unpacked into
                // files/apps/demo/app_0.
                for (String remoteApp : assets.list("remoteApps")) {
                    File appZip = new File(new File("remoteApps", remoteApp), "app.zip");
                    File appDir = new File(new File(remoteApps, remoteApp), "app_0");
                    
                    InputStream appStream;
                    try {
                        appStream = assets.open(appZip.getPath());
                    } catch (FileNotFoundException ex) {
                        // A listed entry without an app.zip is no bundled app.
                        continue;
                    }
                    
                    if (appDir.isDirectory() || appDir.mkdirs()) {
                        ZipExtractor.unzip(appStream, appDir.getAbsolutePath());
                        
                        File appInfo = new File(appDir, "app.info");
                        
                        // A stub app.info is written only when the zip carried none, with a zero
                        // content length, an empty etag and a fixed last-modified value.
                        if (!appInfo.exists()) {
                            JSONObject appInfoContent = new JSONObject();
                            
                            appInfoContent.put("content-length", "0");
                            appInfoContent.put("etag", "");
                            appInfoContent.put("last-modified", "Thu, 24 Oct 2016 01:00:00 GMT");
                            
                            OutputStreamWriter sw = null;
                            
                            try {
                                sw = new OutputStreamWriter(new FileOutputStream(appInfo), Charset.forName("utf-8"));
                                sw.write(appInfoContent.toString(2));
                            }
                            finally {
                                if (sw != null) {
                                    sw.close();
                                }
                            }
                        }
                        
                        // Sets the file timestamp to the epoch for both a stub and an extracted
                        // app.info.
                        appInfo.setLastModified(0);
                    }
                }
            }
            catch (JSONException ex) {
                // JSON and security failures are wrapped so that callers only have to handle
                // IOException.
                throw new IOException(ex);
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (SecurityException ex) {
                throw new IOException(ex);
            }
        }
    }
    
    private void importBundledAssets() throws IOException {
        final File assetsDir = contextProvider.getContext().getFilesDir();
        final File unpackPath = new File(assetsDir, "assets");
        
        // Clear the assets directory if reimporting:
        if (needsImport && unpackPath.exists()) {
            FileUtils.deleteDirectory(unpackPath, true, true);
        }
        
        // Import the assets to the appropriate location, passing any error on to the caller:
        if (!unpackPath.exists() && (unpackPath.isDirectory() || unpackPath.mkdirs())) {
            final AssetManager assets = contextProvider.getContext().getAssets();
            
            try {
                InputStream assetStream = assets.open("assets.zip");
                
                ZipExtractor.unzip(assetStream, unpackPath.getAbsolutePath()); 
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (SecurityException ex) {
                throw new IOException(ex);
            }
        }
    }
    
    private int readVersionCode() {
        final PackageManager packageManager = packageManagerProvider.get();
        final String packageName = packageManagerProvider.getPackageName();
        
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            // The version code is unknown if the package couldn't be found:
            return -1;
        }
    }
    
    /**
     * Worked cases: nothing saved (-1) with installed 5 gives true; saved 5 with installed 5 gives
     * false; saved 6 with installed 5 gives false; installed -1 from a failed lookup gives true.
     */
    private boolean shouldImport() {
        int oldVersionCode = preferences.getInt(versionKey, -1);
        
        // Reimport assets if the version code increased or is at most 1:
        return currentVersionCode <= 1 || oldVersionCode < currentVersionCode;
    }
    
    private void saveVersion() {
        SharedPreferences.Editor editor = preferences.edit();
        
        // Just write the updated version code to our key; asset reimport was completed:
        editor.putInt(versionKey, currentVersionCode);
        editor.apply();
    }
    
    private class ImportTask extends AsyncTask<Void, Void, Void> {
        private final Runnable completionHandler;
        
        public ImportTask(Runnable completedHandler) {
            completionHandler = completedHandler;
        }
        
        @Override
        protected Void doInBackground(Void... obj) {
            try {
                // Import the assets:
                importBundledAssets();
                // Runs only if importBundledAssets returned normally, because an exception there
                // jumps straight to the catch.
                importRemoteApps();
                
                saveVersion();
            }
            catch (IOException ex) {
                Log.e("NodeJs", "Could not import assets", ex);
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground returns, whether or not the import succeeded.
            completionHandler.run();
        }
    }
    
    /**
     * Each call builds a new ImportTask; AsyncTask requires execute to be called on the main
     * thread.
     */
    public void prepare(Runnable completionHandler) {
        new ImportTask(completionHandler).execute();
    }
}
