/*
 * Finds app.manifest JSON files in the bundled apps asset folder and, when settings allow it, in
 * LanraRia/apps on external storage. It parses them into AppInfo objects and serves them by name
 * or guid after a license check. Loading is lazy and runs once, under lock, on the first lookup:
 * external apps first, then asset apps. Results are kept twice: in apps, an array sorted by name
 * for binary search, and in appsByGuid, which keeps the first AppInfo seen for each guid.
 */
package com.lanraria.apps;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.LicenseStore;
import com.lanraria.licensing.LicenseDocument;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import org.apache.commons.lang3.ArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRepository {
	AssetManager assetManager;
	Uri assetBaseUri;
	AppInfo[] apps = new AppInfo[0];
	HashMap<String, AppInfo> appsByGuid;
	LicenseStore licenseStore;
	ConfigManager configManager;
	final Object lock = new Object();
	/**
	 * Set by the settings callback in the constructor and read only when the first lookup triggers
	 * loading. If the setting has not arrived by then, external apps stay unloaded, because
	 * loading never repeats.
	 */
	boolean externalAppsAllowed = false;
	
	@Inject
	public AppRepository(AssetManager assetManager, LicenseStore licenseProviderInterface, ConfigManager config) {
		this.assetManager = assetManager;
		this.licenseStore = licenseProviderInterface;
		this.configManager = config;
		
		// Builds a file-scheme URI with an empty authority, rooted at android_asset. Each asset
		// app's relative folder path is appended to it in loadManifests.
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("file");
		builder.encodedAuthority("");
		builder.appendEncodedPath("android_asset");
		this.assetBaseUri = builder.build();
		
		this.configManager.loadSettings(new ConfigManager.LoadCallback() {
			
			@Override
			public void onLoaded(Configuration2 settings) {
				externalAppsAllowed = settings.getBoolean("Security/AllowExternalApps/text()");				
			}
			
			@Override
			public void onError(Exception e) {
			}
		});
	}
		
    /**
     * Reads dir/app.manifest for each subfolder. A read error or a JSON error, including a missing
     * required key, logs and skips only that folder; curFile is declared outside the try so the
     * catch can name it. Every parsed manifest goes into the result, even one whose guid is
     * already mapped. Because external apps load first, an external app keeps the guid over a
     * bundled one.
     */
    private List<AppInfo>loadManifests(File mainDir, String[] subDirs, boolean fromAssets) {
    	List<AppInfo> out = new ArrayList<AppInfo>(subDirs.length);
    	File curFile = null;
    	for (String dir : subDirs) {
    		try {
    			File path = new File(mainDir, dir);
    			curFile = new File(path, "app.manifest");
    			
    			String content;
    			Uri baseUri;
    			if (fromAssets) {
    				content = readAsset(curFile, "UTF-8");
					baseUri = Uri.withAppendedPath(this.assetBaseUri, path.getPath());
    			}
    			else {
    				content = readFile(curFile, "UTF-8");
					baseUri = Uri.fromFile(path);
    			}
    			
				AppInfo appInfo = parseManifest(baseUri, new JSONObject(content));
				out.add(appInfo);
				if (appsByGuid.containsKey(appInfo.getGuid())) {
					Log.e("AppManifests", "App with same ID exists: " + appInfo.getGuid());
				}
				else {
					appsByGuid.put(appInfo.getGuid(), appInfo);
				}
			} catch (IOException e) {
				Log.e("AppManifests", "Could not read manifest: " + curFile, e);
			} catch (JSONException e) {
				Log.e("AppManifests", "Could not read manifest:"+ curFile, e);
			}   		
    	}
    	
    	return out;
    }

	/**
	 * Either this method or getApps triggers the full one-time load, since both test the same null
	 * map.
	 */
	private HashMap<String, AppInfo> getAppsByGuid() {
		synchronized (lock) {
			if (appsByGuid == null) {
				appsByGuid = new HashMap<String, AppInfo>();
				loadExternalApps();
				loadAssetApps();
			}
			return appsByGuid;
		}
	}

	private AppInfo[] getApps() {
		synchronized (lock) {
			if (appsByGuid == null) {
				appsByGuid = new HashMap<String, AppInfo>();
				loadExternalApps();
				loadAssetApps();

			}
			return apps;
		}
	}

	/**
	 * Three fixed guids always count as licensed. Any other app is refused only when a license
	 * exists and lists a non-empty set of app ids without its guid. No license, or an empty list,
	 * allows every app.
	 */
	private boolean isLicensed(AppInfo appInfo) {
		String guid = appInfo.getGuid();
		
		if(guid.equals("29140CA4-CFD5-4008-A5E2-1E161EBA152C") 
				|| guid.equals("D9304FCC-76EC-48E4-B927-4244829480FD")
				|| guid.equals("03E74D6E-8EB3-44B0-9690-7812E07F4F29")) {
			return true;
		}
		
		LicenseDocument license = licenseStore.getLicense();
		if(license != null ) {
			List<String> appIds = license.getAppIds();
			if(!appIds.isEmpty()) {
				if(!appIds.contains(guid)){
					return false;
				}					
			}	
		} 
		
		return true;
	}

	/**
	 * name, guid, version and startupUrl are required and throw JSONException when absent, which
	 * makes loadManifests skip the manifest. A non-empty baseUrl replaces the location-derived
	 * base URI. Without order the app gets Integer.MAX_VALUE; without engine it gets "default".
	 * Missing modes or permissions become empty arrays.
	 */
	private AppInfo parseManifest(Uri baseUri, JSONObject root) throws JSONException {
		AppInfo info = new AppInfo();
		String baseUrl = root.optString("baseUrl");
		if (baseUrl.length() == 0) {
			info.baseUri = baseUri;
		} else {
			info.baseUri = Uri.parse(baseUrl);
		}

		info.name = root.getString("name");
		info.guid = root.getString("guid");
		info.version = root.getString("version");
		info.startupUrl = root.getString("startupUrl");
		info.configUrl = root.optString("configUrl");
		info.stringTablePath = root.optString("stringTablePath");
		info.titleString = root.optString("titleString");
		info.descriptionString = root.optString("descriptionString");
		info.iconUrl = root.optString("iconUrl");
		info.order = root.optInt("order", Integer.MAX_VALUE);
		info.nonImmersive = root.optBoolean("nonImmersive");
		info.engine = root.optString("engine", "default");
		info.iconScales = root.optString("iconScales");
		info.visibility = root.optString("visibility");
		info.hints = root.optJSONObject("hints");

		JSONArray appModes = root.optJSONArray("modes");
		if (appModes == null) {
			appModes = new JSONArray();
		}
		info.modes = new String[appModes.length()];
		for (int i = 0; i < appModes.length(); ++i) {
			info.modes[i] = appModes.getString(i);
		}

		JSONArray permissions = root.optJSONArray("permissions");
		if (permissions == null) {
			permissions = new JSONArray();
		}
		info.permissions = new String[permissions.length()];
		for (int i = 0; i < permissions.length(); ++i) {
			info.permissions[i] = permissions.getString(i);
		}

		return info;
	}
    
    /**
     * The new apps are appended to anything loaded from external storage, and the whole array is
     * re-sorted so getManifest's binary search stays valid. If the asset folder cannot be listed,
     * the error is logged and apps is left unchanged.
     */
    private void loadAssetApps() {
    	File mainDir = new File("apps");
		Comparator<AppInfo> sorter = new AppNameComparator();		
		try {
			String[] subFolders = assetManager.list(mainDir.getPath());
			List<AppInfo> values = loadManifests(mainDir, subFolders, true);
			this.apps = ArrayUtils.addAll(this.apps, values.toArray(new AppInfo[values.size()]));
			Arrays.sort(this.apps, sorter);
		} catch (IOException e) {
			Log.e("AppManifests", "Could not read manifests.", e);
		}    	
    }
    
    private String readAsset(File path, String charset) throws IOException {
    	return this.readStream(assetManager.open(path.getPath()), charset);
    }
    
    private String readFile(File path, String charset) throws IOException {
    	return this.readStream(new FileInputStream(path), charset);
    }
    
    /**
     * Each line is followed by '\n' whatever its original ending was. The finally block closes
     * only the outermost wrapper that was created, which closes the layers below it. If the reader
     * constructor failed, for example on an unknown charset, the raw stream is closed directly.
     */
    private String readStream(InputStream inputStream, String charset) throws IOException {
    	InputStreamReader inputReader = null;
    	BufferedReader textReader = null;
    	try {
    		inputReader = new InputStreamReader(inputStream, charset);
    		textReader = new BufferedReader(inputReader);
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while ((line = textReader.readLine()) != null) {
			sb.append(line).append('\n');
		}
    		return sb.toString();
    	}
    	finally {
    		if (textReader == null) {
    			if (inputReader == null) {
    				if (inputStream != null) {
    					inputStream.close();
    				}
    			}
    			else {
    				inputReader.close();
    			}    			
    		}
    		else {
    			textReader.close();
    		}
    	}
    }

    
	/**
	 * Returns without loading when external apps are not allowed, when there is no external
	 * storage directory, or when the folder cannot be listed, in which case list returns null.
	 */
	private void loadExternalApps() {
		if(!this.externalAppsAllowed) {
			return;
		}
		if(Environment.getExternalStorageDirectory() == null) {
			return;
		}
		
		File externDir = new File(Environment.getExternalStorageDirectory(), "LanraRia/apps");
		String[] subFolders = externDir.list();
		if(subFolders == null){
			return;
		}
		List<AppInfo> values = loadManifests(externDir, subFolders, false);
		Comparator<AppInfo> sorter = new AppNameComparator();
		this.apps = ArrayUtils.addAll(this.apps, values.toArray(new AppInfo[values.size()]));
		Arrays.sort(this.apps, sorter);
	}

    /**
     * A key holding only the name is searched with the same comparator the array is sorted by. If
     * several apps share a name, any one of them may be found. An unlicensed match gives null,
     * just like a missing one.
     */
    public AppInfo getManifest(String name) {
    	AppInfo[] allApps = getApps();
    	AppInfo key = new AppInfo();
    	key.name = name;
    	int index = Arrays.binarySearch(allApps, key, new AppNameComparator());

    	if(index >=0){
	    	AppInfo appInfo = allApps[index];
	    	if(isLicensed(appInfo)) {
	    		return appInfo;
	    	}    		
    	}

    	return null;

    }
    
    /**
     * Built from the guid map, so each guid appears once. The order follows HashMap iteration and
     * is not sorted.
     */
    public Iterable<AppInfo> getAllApps() {
    	HashMap<String, AppInfo> apps = getAppsByGuid();
    	Collection<AppInfo> values = apps.values();
    	List<AppInfo> out = new ArrayList<AppInfo>(appsByGuid.size());
    	for(AppInfo ai : values){
    		if(isLicensed(ai)) {
    			out.add(ai);
    		}
    	}


    	return out;
    }
    
    /**
     * Compares names with String.compareTo, so the order is case-sensitive. Every parsed manifest
     * has a name, because parseManifest requires it.
     */
    private class AppNameComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			return o1.name.compareTo(o2.name);
		}
    }

    /**
     * Returns null for an unknown guid and for a known but unlicensed one alike.
     */
    public AppInfo getAppInfo(String guid){
		HashMap<String, AppInfo> appsByGuid = getAppsByGuid();
		if(appsByGuid.containsKey(guid)) {
			AppInfo app = appsByGuid.get(guid);
	    	if(isLicensed(app)) {
	    		return app; 
	    	}    	
		}
		return null;

    }
}
