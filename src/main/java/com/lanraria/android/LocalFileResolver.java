/*
 * Maps sk: URIs whose first path segment is data to files under a root directory. The root is the
 * configured data directory when it exists or can be created, and otherwise a LanraRia folder on
 * external storage. resolve rejects any result that falls outside that root.
 */
package com.lanraria.android;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lanraria.android.preferences.LanraRiaPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to convert local URLs to local file paths. 
 *
 */
public class LocalFileResolver {
	File dataDir;

	/**
	 * Instantiates a resolver instance for the specified application context.
	 *
	 * @param context The application context to use.
	 */
	public LocalFileResolver(Context context) {
		// An empty setting, or a path that exists as a file or cannot be created, leaves dataDir
		// null, and resolve then uses the external storage fallback.
		String dataDirPath = LanraRiaPreferences.getInstance(context).getString(ResourceIds.setting_data_dir);
		if (!dataDirPath.isEmpty()) {
			File dir = new File(dataDirPath);
			if ((dir.exists() && dir.isDirectory()) || (!dir.exists() && dir.mkdirs()))
				this.dataDir = dir;
		}
	}

	/**
	 * 
	 * Resolves a local LanraRia URL to the corresponding file.
	 * 
	 * @param url The local LanraRia URL to resolve.
	 * 
	 * @return The resolved file, or null if the URL can not be resolved.
	 */
	public File resolve(Uri url) {
		if (!url.getScheme().equals("sk"))
			return null;
	
		List<String> segments = url.getPathSegments();
		
		if (segments.size() < 1 || !segments.get(0).equals("data"))
			return null;
	
		File result = null;
		File rootDir;

		if (dataDir != null) {
			rootDir = dataDir;
			if (segments.size() > 1)
				result = new File(dataDir, join(segments.subList(1, segments.size()), "/"));
			else
				result = dataDir;
		} else {
			File baseDir = Environment.getExternalStorageDirectory();
			if (baseDir == null)
				return null;
	
			baseDir = new File(baseDir, "LanraRia");
			rootDir = baseDir;
			// Without a data directory the full path is kept, so the same URI gives
			// <external>/LanraRia/data/a/b.
			result = new File(baseDir, url.getPath());
		}
		
		if (!isWithin(rootDir, result))
			return null;
		
		return result;
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops /root/database from passing as inside /root/data.
			// Canonical paths have .. segments resolved before the comparison.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	static String join(Collection<String> s, String delimiter) {
		StringBuilder builder = new StringBuilder();
		Iterator<String> iter = s.iterator();
		while (iter.hasNext()) {
			builder.append(iter.next());
			if (!iter.hasNext()) {
				break;
			}
			builder.append(delimiter);
		}
		return builder.toString();
	}
}
