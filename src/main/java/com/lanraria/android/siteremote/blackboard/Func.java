/*
 * One-way conversion that may fail with IOException, used for both lookup tables.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

interface Func<T1, T2> {
	T2 convert(T1 input) throws IOException;
}
