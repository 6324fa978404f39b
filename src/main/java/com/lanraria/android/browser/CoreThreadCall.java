/*
 * Installs a fresh Handler on the given WatchDogBinding each time call runs. The Handler binds to
 * the calling thread's Looper, so call must run on a thread that has one.
 */
package com.lanraria.android.browser;

import android.os.Handler;

class CoreThreadCall {
    private final WatchDogBinding handlerContainer;

    CoreThreadCall(WatchDogBinding handlerContainer) {
        this.handlerContainer = handlerContainer;
    }

    private void ensureThreadHandlerSet() {
        final Handler h = new Handler();
        handlerContainer.setHandler(h);
    }

    public void call() {
        ensureThreadHandlerSet();
    }

}
