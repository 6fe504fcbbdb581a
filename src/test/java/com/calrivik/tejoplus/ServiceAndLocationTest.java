/*
 * Checks the countdown service and the location lookup. The service test watches
 * app.updaterTaskIsRunning rise and fall for each start command, and fall on destroy. The location
 * tests share one callback that puts each answer on a two-slot queue. Polling that queue with
 * timeouts tells a prompt fix, a delayed fallback and no answer apart.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceAndLocationTest extends AppTest {

    @Test
    public void eachStartOfTheServiceRunsItsOneSecondUpdater() throws InterruptedException {
        ServiceController<CountdownBackgroundService> service =
                Robolectric.buildService(CountdownBackgroundService.class).create().startCommand(0, 1);
        // Each start command must raise the flag, and left alone the flag must drop again.
        await(() -> app.updaterTaskIsRunning);
        assertTrue(app.updaterTaskIsRunning);
        await(() -> !app.updaterTaskIsRunning);
        assertFalse(app.updaterTaskIsRunning);

        // Started again, it runs again; destroyed meanwhile, its updater stops.
        service.startCommand(0, 2);
        await(() -> app.updaterTaskIsRunning);
        // Destroying the service while it runs must also bring the flag down.
        service.destroy();
        await(() -> !app.updaterTaskIsRunning);
        assertFalse(app.updaterTaskIsRunning);
    }

    /**
     * add throws IllegalStateException once the queue is full, so a third unpolled answer is never
     * queued silently.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);

    private final MyLocation.LocationResult result = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // A BlockingQueue cannot hold null, so a missing location is queued as "none".
            results.add(location == null ? "none" : location);
        }
    };

    private LocationManager providers(boolean gps, boolean network) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is turned on, each provider is set as asked, and both permissions are granted,
        // so getLocation sees exactly the providers the test chose.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return manager;
    }

    private static String describe(Object location) {
        // A Location becomes "provider time", for example "gps 1000". Anything else, including the
        // null from a timed-out poll, becomes its string form, such as "null".
        return location instanceof Location ? ((Location) location).getProvider() + " " + ((Location) location).getTime() : String.valueOf(location);
    }

    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setLatitude(38.7066);
        location.setLongitude(-9.1339);
        location.setTime(time);
        return location;
    }

    @Test
    public void locationComesFromTheFirstFixOfAProvider() throws InterruptedException {
        LocationManager manager = providers(true, true);
        // getLocation returns true here because providers are enabled; with both off it returns
        // false, as the end of the next test shows.
        assertTrue(new MyLocation().getLocation(app, launch(), result));
        Location gps = fix(LocationManager.GPS_PROVIDER, 1000);
        shadowOf(manager).simulateLocation(gps);
        idle();
        assertEquals("gps 1000", describe(results.poll(1, TimeUnit.SECONDS)));
        // The first fix ends the wait: no fallback answers 5 s later.
        assertNull(results.poll(6, TimeUnit.SECONDS));
    }

    @Test
    public void withoutAFixTheNewestLastKnownLocationAnswersAfterFiveSeconds() throws InterruptedException {
        LocationManager manager = providers(true, true);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 2000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertTrue(new MyLocation().getLocation(app, launch(), result));
        // Nothing comes within 4 s, then an answer within 3 s more, so the fallback arrives
        // between 4 and 7 s after the request. It picks the newer fix: network at time 2000 over
        // gps at 1000.
        assertNull(results.poll(4, TimeUnit.SECONDS));
        assertEquals("network 2000", describe(results.poll(3, TimeUnit.SECONDS)));

        // With GPS off and the network's last fix cleared, the fallback has nothing and answers
        // null, which is queued as "none".
        providers(false, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertTrue(new MyLocation().getLocation(app, launch(), result));
        assertEquals("none", results.poll(7, TimeUnit.SECONDS));

        providers(false, false);
        assertFalse(new MyLocation().getLocation(app, launch(), result));
    }
}
