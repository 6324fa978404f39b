package com.lanraria.core;

import android.app.Activity;

/**
 * An empty activity, started when the root app closes.
 */
public class VoidActivity extends Activity {
}
