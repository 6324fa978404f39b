package com.lanraria.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.google.inject.Injector;
import com.lanraria.apps.AppInjector;
import com.lanraria.apps.AppManager;
import com.lanraria.browser.WatchDogManager;
import com.lanraria.core.StartCounter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchDogServiceTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void managerStartsBindsAndReportsToTheWatchdogWhichReloadsItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = AppInjector.create(app);
        Intent intent = new Intent(app, WatchDogService.class);
        ServiceController<WatchDogService> controller = Robolectric.buildService(WatchDogService.class, intent).create();
        WatchDogService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WatchDogService.class), service.onBind(intent));

        // the home screen's manager; its heartbeat, once the root app is ready: HomeScreenTest
        StartCounter startCounter = injector.getInstance(StartCounter.class);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        WatchDogManager manager = new WatchDogManager(home, startCounter, injector.getInstance(AppManager.class));
        shadowOf(app).clearStartedServices();
        manager.startWatchDog();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WatchDogService.class.getName(), started.getComponent().getClassName());
        controller.startCommand(0, 1);

        await(() -> service.getForegroundPid() == android.os.Process.myPid());
        assertFalse(service.isForeground());
        await(() -> service.settings != null && service.components.size() == 10);
        assertEquals(2000, service.settings.getPingInterval());

        // RELOAD reads the changed settings
        File settings = new File(app.getDir("config", 0), "settings.skcfg");
        String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        Files.write(settings.toPath(), xml.replace("<PingInterval>2000</PingInterval>", "<PingInterval>5000</PingInterval>")
                .getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent("com.lanraria.android.watchdog.RELOAD"));
        await(() -> service.settings.getPingInterval() == 5000);

        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        manager.resetWatchDog(true);
        assertEquals(WatchDogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
        // the watchdog's process is gone: the manager's ping loop ends
        connection.onServiceDisconnected(new ComponentName(app, WatchDogService.class));
    }
}
