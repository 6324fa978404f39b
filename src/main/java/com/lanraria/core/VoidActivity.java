package com.lanraria.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty activity, started over the home screen when the root app has finished starting and
 * over the emergency screen. It shows nothing and ends at once: the screen it was started over
 * goes through pause and resume and stays in use.
 */
public class VoidActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
