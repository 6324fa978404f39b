package com.lanraria.browser;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * A JavascriptInterface whose call is used to obtain a Handler for the thread that invokes it.
 */
class CoreThreadCall {
    private final HandlerHolder handlerContainer;

    CoreThreadCall(HandlerHolder handlerContainer) {
        this.handlerContainer = handlerContainer;
    }

    private void ensureThreadHandlerSet() {
        // The no-argument Handler binds to the calling thread's Looper and throws if that thread
        // has no Looper prepared.
        handlerContainer.setHandler(new Handler());
    }

    /**
     * Calling this will cause the handler to be set to a new Handler bound to the calling thread.
     */
    @JavascriptInterface
    public void call() {
        // Each call replaces whatever handler was stored before.
        ensureThreadHandlerSet();
    }
}
