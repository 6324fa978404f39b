package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.settings.ConfigManager;

import com.google.common.util.concurrent.MoreExecutors;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.events.EventBus;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.JobLoop;
import com.lanraria.siteremote.jobs.MaintenanceComponent;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.siteremote.jobs.XmlJobManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * With RemoteMonitoring/Geolocation/UpdateLastPosition set, the device's position is resolved and
 * the job loop reports it to the server with sendGeoLocation.
 */
public class GeoLocationReportTest extends SiteRemoteServerFixture {

    @Test
    public void jobLoopReportsTheResolvedPosition() throws Exception {
        RpcCommandConnection connection = connectMachine();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigManager configurations = new ConfigManager(MoreExecutors.newDirectExecutorService(),
                new AndroidResourceProvider(new ContextProvider(app)), c -> { }, com.lanraria.util.Log.getInstance());
        File settings = configurations.getSettingsFile();
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), ("<LanraRiaConfiguration><RemoteMonitoring><Geolocation><UpdateLastPosition>true"
                + "</UpdateLastPosition></Geolocation></RemoteMonitoring></LanraRiaConfiguration>").getBytes(StandardCharsets.UTF_8));

        GeoLocationManager geoLocation = new GeoLocationManager(app, configurations);
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> geoLocation.getLastAddressForServer() != null);

        JobLoop loop = new JobLoop(app, connection, new XmlJobManager(new JobCreators(), new File(app.getFilesDir(), "jobs.xml").getPath()),
                new JobCreators(), new ServerLoginManager(xmpp, new ScheduledThreadPoolExecutor(1)), new StatusHandler(app, connection),
                geoLocation, new MaintenanceComponent(new MaintenanceManager()), EventBus.getDefaultBus());
        loop.Loop();
        JSONObject sent = server.getCalls("sendGeoLocation").get(0).params.getJSONObject(0);
        assertEquals(48.1, sent.getDouble("latitude"), 0.001);
        assertEquals(11.5, sent.getDouble("longitude"), 0.001);
        geoLocation.close();
    }
}
