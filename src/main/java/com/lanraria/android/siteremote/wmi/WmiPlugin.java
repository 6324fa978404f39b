/*
 * Base for sources that produce a WmiResult from getData, using the column selection and row limit
 * a caller passes to setQuery beforehand. Subclasses call hasColumn to decide which properties to
 * fill. The type constants are string codes for property types.
 */
package com.lanraria.android.siteremote.wmi;

import org.apache.a.a.e;

public abstract class WmiPlugin {
    public static final String BOOL = "11";
    public static final String INT16 = "2";
    public static final String INT32 = "3";
    public static final String LONG = "20";
    public static final String NONE = "0";
    public static final String STRING = "8";
    private String[] columns;
    protected short limit;

    abstract WmiResult getData();

    /**
     * Returns false until setQuery has run, or when str is null. Otherwise it scans columns in
     * order and returns true at the first entry that e.b matches.
     */
    protected boolean hasColumn(String str) {
        if (this.columns != null) {
            if (str != null) {
                for (int i = 0; i < this.columns.length; i++) {
                    if (e.b((CharSequence) this.columns[i], (CharSequence) str)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setQuery(String[] strArr, short s) {
        if (strArr == null) {
            throw new IllegalArgumentException("columns is null");
        }
        this.columns = strArr;
        this.limit = s;
    }

    public void close() {
    }
}
