/*
 * Holds the instances one query returned, plus a name and job index that callers set directly.
 */
package com.lanraria.android.siteremote.wmi;

import java.util.ArrayList;
import java.util.List;

public class WmiResult {
    public final List<WmiInstance> instances = new ArrayList();
    public String jobIdx;
    public String name;

    /**
     * Compares only the instances lists, element by element and in order; name and jobIdx are
     * ignored. WmiInstance does not override equals, so elements match only when they are the same
     * object.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof WmiResult)) {
            return false;
        }
        if (this.instances.size() != ((WmiResult) obj).instances.size()) {
            return false;
        }
        for (int i = 0; i < this.instances.size(); i++) {
            if (!((WmiInstance) this.instances.get(i)).equals(((WmiResult) obj).instances.get(i))) {
                return false;
            }
        }
        return true;
    }
}
