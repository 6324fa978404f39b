// Host stand-in: Robolectric has no WebView provider, so android.webkit.GeolocationPermissions has
// nothing behind it. This shadow keeps the web view's geolocation grants per origin, as the
// provider would. Registered for every run in src/test/resources/robolectric.properties.
package com.lanraria.host;

import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static GeolocationPermissions instance;
    private static final Set<String> allowed = new HashSet<>();

    @Implementation
    protected static synchronized GeolocationPermissions getInstance() {
        if (instance == null) {
            instance = Shadow.newInstanceOf(GeolocationPermissions.class);
        }
        return instance;
    }

    @Implementation
    protected void allow(String origin) {
        synchronized (allowed) {
            allowed.add(origin);
        }
    }

    @Implementation
    protected void clear(String origin) {
        synchronized (allowed) {
            allowed.remove(origin);
        }
    }

    @Implementation
    protected void clearAll() {
        synchronized (allowed) {
            allowed.clear();
        }
    }

    @Implementation
    protected void getAllowed(String origin, ValueCallback<Boolean> callback) {
        synchronized (allowed) {
            callback.onReceiveValue(allowed.contains(origin));
        }
    }

    @Implementation
    protected void getOrigins(ValueCallback<Set<String>> callback) {
        synchronized (allowed) {
            callback.onReceiveValue(new HashSet<>(allowed));
        }
    }

    @Resetter
    public static void reset() {
        synchronized (allowed) {
            allowed.clear();
        }
    }
}
