/*
 * Contract for switching between the two launcher activities and building their launch and home
 * intents.
 */
package com.lanraria.core;

import android.content.Intent;

public interface HomeController {
    void enableHomeless();
    void enableLanraRia();
    void disableAll();
    Intent getHomeIntent();
    Intent getLaunchIntent();
}
