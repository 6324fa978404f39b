/*
 * Immutable name, type and value triple with field-by-field equality.
 */
package com.lanraria.android.siteremote.wmi;

public class WmiProperty {
    public final String name;
    public final String type;
    public final String value;

    public WmiProperty(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * True only when all three fields are equal by String.equals; null or another type gives
     * false. The argument's fields are dereferenced directly, so they must be non-null.
     */
    public boolean equals(Object obj) {
        boolean z = false;
        if (obj == null || !(obj instanceof WmiProperty)) {
            return false;
        }
        WmiProperty wmiProperty = (WmiProperty) obj;
        if (wmiProperty.name.equals(this.name) && wmiProperty.type.equals(this.type) && wmiProperty.value.equals(this.value)) {
            z = true;
        }
        return z;
    }
}
