// Host fix: Robolectric's AssetManager.list() answers every file below the folder with its relative
// path ("root/app.manifest"), where Android answers the folder's own entries ("root"). This shadow
// keeps Robolectric's asset manager and gives list() Android's answer. Registered for every run in
// src/test/resources/robolectric.properties.
package com.lanraria.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class ShadowAssetDirectories extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (files == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String file : files) {
            int slash = file.indexOf('/');
            entries.add(slash < 0 ? file : file.substring(0, slash));
        }
        return entries.toArray(new String[0]);
    }
}
