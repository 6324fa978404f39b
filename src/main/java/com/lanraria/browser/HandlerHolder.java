package com.lanraria.browser;

import android.os.Handler;

/**
 * Keeps the Handler that a CoreThreadCall made on the calling thread.
 */
interface HandlerHolder {
    void setHandler(Handler handler);
}
