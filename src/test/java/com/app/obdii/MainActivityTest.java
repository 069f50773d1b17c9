package com.app.obdii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;
    private static final double LAT = 52.0;
    private static final double LNG = 5.0;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ShadowLocationManager gps;

    @Before
    public void firstFix() {
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L); // the phone's clock reads a date
        Context app = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LNG, 0));
    }

    @Test
    public void showsTheSpeedBetweenTwoFixesInMetresPerSecond() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LAT + ", " + LNG, text(main, R.id.old_res));

        // 100 m north in 5 s.
        double lat2 = LAT + 100 / METRES_PER_DEGREE;
        gps.simulateLocation(fix(lat2, LNG, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.TIME));
        assertEquals(lat2 + ", " + LNG, text(main, R.id.new_loc_res));
        assertSpeeds(main, 20);

        // The 7 s loop takes the next pair: 150 m east in 5 s.
        Thread.sleep(8000);
        shadowOf(Looper.getMainLooper()).idle();
        double lng3 = LNG + 150 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat2)));
        gps.simulateLocation(fix(lat2, lng3, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.TIME));
        assertEquals(lat2 + ", " + lng3, text(main, R.id.new_loc_res));
        assertSpeeds(main, 30);
    }

    @Test
    public void takesNoMoreFixesOnceClosed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        gps.simulateLocation(fix(LAT + 1, LNG, 5000));
        Thread.sleep(8000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LAT + ", " + LNG, text(main, R.id.old_res));
    }

    @Test
    public void usesTheProvidersOwnSpeedWhereTheFixHasOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Location moving = fix(LAT + 100 / METRES_PER_DEGREE, LNG, 5000);
        moving.setSpeed(12.5f);
        assertEquals(12.5, main.getSpeed(moving, fix(LAT, LNG, 0)), 0);
    }

    @Test
    public void asksForTheLocationPermissionsAndReadsNoFixWithoutThem() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode);
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
        assertEquals("0.0, 0.0", text(main, R.id.old_res));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());
    }

    private static void assertSpeeds(MainActivity main, double metresPerSecond) {
        assertEquals(metresPerSecond, Double.parseDouble(text(main, R.id.speed_res).replace("m/s", "")), 0.5);
        assertEquals(metresPerSecond, Double.parseDouble(text(main, R.id.speed_res1)), 0.5);
        assertEquals(metresPerSecond, Double.parseDouble(text(main, R.id.speed_res2)), 0.5);
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(1_700_000_000_000L + time);
        return location;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
