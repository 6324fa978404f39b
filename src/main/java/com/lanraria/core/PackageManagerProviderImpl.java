/*
 * Implements PackageManagerProvider by asking the Context from ContextHolder on every call, so
 * each lookup uses whatever context the holder returns at that moment.
 */
package com.lanraria.core;

import android.content.pm.PackageManager;

import com.google.inject.Inject;

public class PackageManagerProviderImpl implements PackageManagerProvider {
    private final ContextHolder contextProvider;
    
    @Inject
    public PackageManagerProviderImpl(ContextHolder contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public PackageManager get() {
        return contextProvider.getContext().getPackageManager();
    }

    @Override
    public String getPackageName() {
        return contextProvider.getContext().getPackageName();
    }

}
