/*
 * Tracks the device position for the client: once settings load, it may register a low-power
 * location listener, log positions, and resolve the latest fix to a postal address for the server.
 * Each fix goes through onNewLocation, which ignores small moves and logs an unchanged position
 * again only after a long quiet period. Significant fixes are stored under syncRoot and handed to
 * a single background thread that geocodes them into lastAddress, which getLastAddressForServer
 * reads. close stops updates and, through the disposed flag, keeps a listener from being
 * registered if settings finish loading afterwards.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.lanraria.util.Log;
import com.lanraria.ui.UIHandler;
import com.lanraria.ui.UIThread;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class GeoLocationManager
{
    private Logger logger = Logger.getLogger("SiteRemote Client:GeoLocation");

    /**
     * Minimum change in latitude or longitude, in degrees, for a fix to count as a move; each axis
     * is compared on its own, not as a distance.
     */
    private static final double PROTECTION_DELTA = 0.00015;

    private boolean disposed = false;

    private LocationManager locationManager;

    private Geocoder geocoder;

    private int updateIntervalInSeconds;

    /**
     * Multiplied by the update interval to give the quiet period after which an unchanged position
     * is logged again.
     */
    private int numberOfPeriodsToWriteIfPositionDoesNotChange;

    private boolean sendLocationToServer;

    private boolean writeLog;

    /**
     * The first fix always takes the move branch because lastLocation is null, and that branch
     * sets this.
     */
    private DateTime lastWriteTime = new DateTime(0);

    private Location lastLocation = null;

    /**
     * Set under syncRoot when lastLocation holds a fix the resolution thread has not yet taken.
     */
    private boolean newLocation = false;

    private Address lastAddress;

    private LocationListener locationListener;

    /**
     * Non-null while a resolution thread runs; set and cleared only under syncRoot, so at most one
     * such thread exists at a time.
     */
    private Thread resolutionThread = null;

    private Object syncRoot = new Object();

    private void StartAddressResolution() {
        // Only the latest fix is geocoded: fixes that arrive during a lookup overwrite
        // lastLocation, so intermediate ones are skipped. The thread clears resolutionThread and
        // exits under the same lock onNewLocation uses, so a fix stored after that check starts a
        // new thread.
        resolutionThread = new Thread(() -> {
            while (true) {
                Location location;
                synchronized(syncRoot) {
                    if (!newLocation) {
                        resolutionThread = null;
                        return;
                    }
                    location = lastLocation;
                    newLocation = false;
                }
                try {
                    // Asks for at most one result; an empty list or any exception falls back to a
                    // coordinates-only address, so every attempt replaces lastAddress with a value
                    // for this fix.
                    List<Address> addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        lastAddress = addresses.get(0);
                    }
                    else {
                        lastAddress = createAddressFromLocation(location);
                    }
                } catch (Exception e) {
                    lastAddress = createAddressFromLocation(location);
                    logger.debug("Failed to resolve the machine address. Exception:" + e.getMessage(), e);
                }
            }
        }, "Geolocation resolution thread");
        resolutionThread.start();
    }

    /**
     * Fallback address in the default locale carrying only latitude and longitude, with no street
     * fields.
     */
    private Address createAddressFromLocation(Location location) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        return address;
    }

    /**
     * Any exception from the lookup is swallowed and defaultValue returned instead.
     */
    private static boolean getValue(Configuration2 configurations, String path, boolean defaultValue)
    {
        boolean value = defaultValue;
        try {
            value = configurations.getBoolean(path);
        }
        catch (Exception e) {
        }
        return value;
    }

    /**
     * Same fallback rule as the boolean overload, for integers.
     */
    private static int getValue(Configuration2 configurations, String path, int defaultValue)
    {
        int value = defaultValue;
        try {
            value = configurations.getInteger(path);
        }
        catch (Exception e) {
        }
        return value;
    }

    /**
     * Settings load asynchronously, so the listener is registered later, if at all, and the
     * interval fields stay zero until then; throws when configurations is null.
     */
    public GeoLocationManager(Context context, ConfigManager configurations) {
        if (configurations == null) {
            throw new ArgumentNullException("configurations");
        }
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context, Locale.ENGLISH);
        readConfigurationAndSetLocationListener(configurations);
    }

    private void onNewLocation(Location location) {
        logger.debug("New geolocation notified");
        // A first fix, or a move beyond PROTECTION_DELTA on either axis, is logged and queued for
        // geocoding.
        if (this.lastLocation == null || Math.abs(this.lastLocation.getLatitude() - location.getLatitude()) > PROTECTION_DELTA || Math.abs(this.lastLocation.getLongitude() - location.getLongitude()) > PROTECTION_DELTA) {
            lastWriteTime = DateTime.now();
            writeLogMessage(location);
            synchronized(syncRoot) {
                this.lastLocation = location;
                newLocation = true;
                if (resolutionThread == null) {
                    StartAddressResolution();
                }
            }
        }
        else if (DateTime.now().getMillis() - this.lastWriteTime.getMillis() > this.numberOfPeriodsToWriteIfPositionDoesNotChange * this.updateIntervalInSeconds * 1000) {
            // Reached when the position is unchanged and the quiet period has passed: with the 120
            // s minimum, 100 × 120 × 1000 = 12,000,000 ms, or 200 minutes. lastLocation is not
            // updated here, so drift is still measured from the last significant fix.
            lastWriteTime = DateTime.now();
            writeLogMessage(location);
        }
    }

    private void readConfigurationAndSetLocationListener(ConfigManager configurations) {
        configurations.loadSettings(new ConfigManager.LoadCallback()
        {
            @Override
            public void onLoaded(final Configuration2 settings)
            {
                new UIThread(new UIHandler()).run(()->{

                    // Clamped to at least 120 s: a configured 60 gives 120, 300 stays 300, and a
                    // missing value gives 120.
                    updateIntervalInSeconds = Math.max(120, getValue(settings, "RemoteMonitoring/Geolocation/UpdateInterval/Time/text()", 120));
                    numberOfPeriodsToWriteIfPositionDoesNotChange = 100;
                    sendLocationToServer = getValue(settings, "RemoteMonitoring/Geolocation/UpdateLastPosition/text()", false);
                    writeLog = getValue(settings, "RemoteMonitoring/Geolocation/Logging/text()", false);

                    // No listener is needed when both logging and server reporting are off;
                    // disposed skips registration if close ran before the settings arrived.
                    if (!disposed && (sendLocationToServer || writeLog)) {
                        setLocationListener();
                        logger.info("Geolocation listener registered.");
                    }
                });
            }

            @Override
            public void onError(Exception exception)
            {
                logger.warn("Failed to read configuration. Exception: " + exception.getMessage(), exception);
            }
        });
    }

    private void setLocationListener()
    {

        locationListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle)
            {
            }

            @Override
            public void onProviderEnabled(String s)
            {
            }

            @Override
            public void onProviderDisabled(String s)
            {
            }

            @Override
            public void onLocationChanged(Location location)
            {
                onNewLocation(location);
            }
        };

        // Requests a low-power provider with updates no more often than the interval and no
        // minimum distance, leaving movement filtering to onNewLocation.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Either caught exception is reported as no provider being available, and locationListener
        // stays assigned but unregistered.
        try {
            locationManager.requestLocationUpdates(updateIntervalInSeconds * 1000, 0, criteria, locationListener, null);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.getInstance().logWithParams(30, "SiteRemote Client", 1022, "There is no geolocation provider available", null);
        }
    }

    private void writeLogMessage(Location location) {
        if (!this.writeLog) {
            return;
        }
        // A null locale applies no localization, so %g uses a dot as decimal separator and prints
        // six significant digits.
        String message = String.format((Locale) null, "Geolocation: Latitude=%g, Longitude=%g, Provider='%s'.",
                location.getLatitude(), location.getLongitude(), location.getProvider());
        Log.getInstance().logWithParams(20, "SiteRemote Client", 1022, message, null);
    }

    /**
     * Setting disposed first stops a later settings callback from registering a listener; close
     * also works when no listener was registered.
     */
    public void close() {
        disposed = true;
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    /**
     * Null when server reporting is off, and also until the first resolution has finished.
     */
    public Address getLastAddressForServer() {
        return sendLocationToServer ? lastAddress : null;
    }
}
