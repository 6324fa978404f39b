package com.lanraria.siteremote.webdav;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SiteRemote service's parts that the file jobs use, built as the program builds them: the
 * blackboard as the Application's module opens it, the Environment, and a WebDavHelper for machine
 * "machine1" whose team root (Local.TeamAppRoot) is the test's {@link TeamShare}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class TeamShareFixture {
    protected Application app;
    protected Environment environment;
    protected ScheduledThreadPoolExecutor scheduler;
    protected BlackboardManagerInterface manager;
    protected WebDavHelper webDav;
    protected TeamShare share;

    /** Digest for true; the file sync's own authenticator answers Basic only. */
    protected boolean digest() {
        return true;
    }

    @Before
    public void startShare() throws Exception {
        app = RuntimeEnvironment.getApplication();
        environment = newEnvironment(app);
        scheduler = new ScheduledThreadPoolExecutor(2);
        manager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
        webDav = new WebDavHelper(manager, "machine1");
        share = new TeamShare("machine1:Guid", webDav.getCredentialPassword(), digest());
    }

    @After
    public void stopShare() throws Exception {
        share.stop();
        webDav.close();
        scheduler.shutdownNow();
    }

    /** The Environment as the injector builds it. */
    public static Environment newEnvironment(Application app) {
        ContextProvider context = new ContextProvider(app);
        PackageManagerProviderImpl packages = new PackageManagerProviderImpl(context);
        return new Environment(new Registration(Executors.newSingleThreadExecutor(), context, packages),
                new AndroidResourceProvider(context), context, packages);
    }

    /** Writes a value as the program does, through the manager (its change handlers see the key). */
    protected void set(String key, Object value) throws Exception {
        manager.Set(key, value);
    }

    protected static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
