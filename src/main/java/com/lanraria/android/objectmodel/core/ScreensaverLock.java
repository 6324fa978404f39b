/*
 * A resource that registers with a ResourceManager on construction and keeps a Context and a weak
 * reference to a WebView, so holding it does not keep the view alive.
 */
package com.lanraria.android.objectmodel.core;

import android.content.Context;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class ScreensaverLock extends Resource {
    WeakReference<WebView> webview;
    Context context;

    public ScreensaverLock(ResourceManager resourceManager, Context context, WebView webview) {
        super(resourceManager);
        this.webview = new WeakReference<WebView>(webview);
        this.context = context;
    }
}
