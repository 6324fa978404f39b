/*
 * Callbacks reporting a package's start, stop, idle and idle-resumed transitions; disposable with
 * its owner.
 */
package com.lanraria.apps;

import com.lanraria.lang.Disposable;

public interface AppMonitor extends Disposable {

    public void started(String packageName);

    public void stopped(String packageName);

    public void idle(String packageName);
    public void idleResumed(String packageName);
}
