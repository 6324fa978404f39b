/*
 * Abstracts access to the asset manager and to named, mode-specific directories.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import java.io.File;

public interface ResourceProvider {
    AssetManager getAssetManager();
    File getDirectory(String name, int mode);
}
