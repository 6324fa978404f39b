package io.files;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files from the file system or from the app's assets.
 */
public class AssetFileOpener {
	private final AssetManager assets;

	@Inject
	public AssetFileOpener(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * Strips a "file://" prefix and resolves "/android_asset/" paths.
	 * @param path
	 * @return ResolvedPath
	 */
	private ResolvedPath resolvePath(String path) {
		ResolvedPath rp = new ResolvedPath();

		if(path.startsWith("file://")) {
			path = path.substring(7);
		}

		if(path.startsWith("/android_asset/")){
			path = path.substring(15);
			rp.isAsset = Boolean.TRUE;
		}
		rp.path = path;
		return rp;
	}

	public InputStream open(String path) throws IOException {
		ResolvedPath rp = resolvePath(path);
		// Asset paths are relative to the assets root. All other paths are opened as plain files.
		if(rp.isAsset) {
			return assets.open(rp.path);
		} else {
			return new FileInputStream(rp.path);
		}
	}

	/**
	 * A resolved path and whether it points into the app's assets.
	 */
	private class ResolvedPath {
		public String path;
		public Boolean isAsset = Boolean.FALSE;
	}
}
