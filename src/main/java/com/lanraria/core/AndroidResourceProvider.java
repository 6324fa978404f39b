/*
 * Implements ResourceProvider by reading assets and private directories from the Context that
 * ContextHolder holds at call time, so it follows whatever context was last set there.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.File;

public class AndroidResourceProvider implements ResourceProvider {

    private final ContextHolder contextProvider;

    @Inject
    public AndroidResourceProvider(ContextHolder contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public AssetManager getAssetManager() {
        return contextProvider.getContext().getAssets();
    }

    @Override
    public File getDirectory(String name, int mode) {
        return contextProvider.getContext().getDir(name, mode);
    }
}
