/*
 * Named record holding a mutable list of WMI properties; the name is fixed when constructed and
 * the list starts empty.
 */
package com.lanraria.android.siteremote.wmi;

import java.util.ArrayList;
import java.util.Collection;

public class WmiInstance {
    public final String name;
    public final Collection<WmiProperty> properties;

    public WmiInstance(String str) {
        this.name = str;
        this.properties = new ArrayList();
    }
}
