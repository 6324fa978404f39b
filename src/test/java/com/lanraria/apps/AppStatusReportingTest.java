package com.lanraria.apps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Page script reports its app's status through "apps.current.status" to the AppMonitor (RunningAppTracker). */
public class AppStatusReportingTest extends RootAppPage {
    @Test
    public void appStatusIsReportedUnderTheAppsName() throws Exception {
        call("apps.current.status.set", "started");
        call("apps.current.status.idle", "root");
        call("apps.current.status.set", "started");
        call("apps.current.status.set", "stopped");
        assertEquals("[Source=root;Event=AppStarted, root Started, Source=root;Event=AppIdle, "
                + "Source=root;Event=AppClosed, root Stopped]", recorder.events.toString());
    }
}
