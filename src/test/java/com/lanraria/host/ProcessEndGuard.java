package com.lanraria.host;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Host piece: on a device, System.exit ends the app's process; here every test shares one JVM,
 * which the program's quit (ProtectedActivityBase.exitApp schedules System.exit) must not end.
 * Registered with surefire as a JUnit listener, it turns an exit into an exception on the caller's
 * thread while the tests run; surefire's own exit afterwards goes through.
 */
public class ProcessEndGuard extends RunListener {
    @Override
    @SuppressWarnings("removal")
    public void testRunStarted(Description description) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test host keeps its process: System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
    }

    @Override
    @SuppressWarnings("removal")
    public void testRunFinished(Result result) {
        System.setSecurityManager(null);
    }
}
