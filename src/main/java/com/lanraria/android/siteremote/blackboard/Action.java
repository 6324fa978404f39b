/*
 * Callback shape that writes an input value into an output sink.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

interface Action<T1, T2> {
	void run(T1 input, T2 output) throws IOException;
}
