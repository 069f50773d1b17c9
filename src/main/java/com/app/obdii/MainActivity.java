/*
 * Estimates speed from pairs of location fixes read through gpsTracker1, each method writing its
 * own view. getspeed measures against the fix and clock time kept since its last call;
 * distanceBetween uses a flat approximation over the fix times; getSpeed uses a rounded haversine
 * distance over the fix times. A runnable posted in onCreate reads the first end fix TIME ms after
 * the start fix. A background thread then repeats every 7 s: it reads a new start fix on the main
 * thread and posts the end fix TIME ms later. The lat/lng and Location fields are shared state
 * these runnables overwrite before the speed methods read them.
 */
package com.app.obdii;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    Context nContext;
    GPSTracker1 gpsTracker1;
    Handler handler1;

    /**
     * latA/lngA and old_location hold the start fix of the current pair; latB/lngB and
     * new_location hold its end fix.
     */
    double latA, lngA;
    double latB, lngB;

    double new_lat;
    double new_lng;

    TextView old_loc, new_loc, speed_text, speed_text1, speed_text2;

    Location new_location;
    Location old_location;

    Thread t2;

    /**
     * Delay between the start fix and the end fix of each pair; the speeds are computed when the
     * delayed runnable runs.
     */
    int TIME = 5000; //milliseconds

    static final Double EARTH_RADIUS = 6371.00; //Kilometers

    /**
     * State carried between getspeed calls; onCreate sets it to the first fix, so the first call
     * measures from there.
     */
    double curTime = 0.0;
    double oldLat = 0.0;
    double oldLon = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        old_loc = findViewById(R.id.old_res);
        new_loc = findViewById(R.id.new_loc_res);
        speed_text = findViewById(R.id.speed_res);
        speed_text1 = findViewById(R.id.speed_res1);
        speed_text2 = findViewById(R.id.speed_res2);

        nContext = this;

        // The request is asynchronous: the tracker is created and read at once, without waiting
        // for the user's answer.
        checkAndRequestPermissions();

        gpsTracker1 = new GPSTracker1(nContext, this);

        latA = gpsTracker1.getLatitude();
        lngA = gpsTracker1.getLongitude();

        old_location = gpsTracker1.getLocation();
        // Clock milliseconds kept as a double. getspeed subtracts this from its own clock reading,
        // so its span is measured by the phone rather than taken from the fixes.
        curTime = System.currentTimeMillis();
        oldLat = latA;
        oldLon = lngA;

        Log.e("Old Lat Lng", latA + ", " + lngA);

        old_loc.setText(latA + ", " + lngA);

        // First pair: the end fix is read TIME ms after onCreate, on the main thread that created
        // this Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                latB = gpsTracker1.getLatitude();
                lngB = gpsTracker1.getLongitude();

                Log.e(" New Lat Lng", latB + ", " + lngB);

                new_loc.setText(latB + ", " + lngB);

                new_location = gpsTracker1.getLocation();

                getspeed(new_location);

                new_lat = latB - latA;
                new_lng = lngB - lngA;

                Log.e("New Lat and Lng", String.valueOf(new_lat) + ", " + String.valueOf(new_lng));

//speed

                getSpeed(new_location, old_location);


                distanceBetween();

            }
        }, TIME);

        // Every 7 s takes a fresh pair of fixes, each pair TIME ms apart; UI and location work is
        // posted to the main thread. onDestroy interrupts it.
        t2 = new Thread() {
            @Override
            public void run() {
                if (!Thread.interrupted())
                    try {
                        while (!isInterrupted()) {
                            // Sleeping before the first post puts the repeated pairs at about 7 to
                            // 12 s, 14 to 19 s and so on after start, following the onCreate pair
                            // at 0 to 5 s.
                            Thread.sleep(7000);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    latA = gpsTracker1.getLatitude();
                                    lngA = gpsTracker1.getLongitude();

                                    Log.e("Lat Lng", latA + ", " + lngA);

                                    old_loc.setText(latA + ", " + lngA);

                                    old_location = gpsTracker1.getLocation();


                                    // Created inside a runnable on the main thread, so this
                                    // Handler posts the end-fix runnable to the main looper.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            latB = gpsTracker1.getLatitude();
                                            lngB = gpsTracker1.getLongitude();

                                            new_loc.setText(latB + ", " + lngB);

                                            new_location = gpsTracker1.getLocation();

                                            getspeed(new_location);

                                            distanceBetween();

                                            getSpeed(new_location, old_location);

                                        }
                                    }, TIME);

                                }
                            });
                        }
                    } catch (InterruptedException e) {
                    }
            }
        };
        t2.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt makes the thread's sleep throw InterruptedException, which the catch
        // swallows, ending the loop.
        t2.interrupt();
    }

    /**
     * When the fix carries its own speed, that value is only logged, and the stored state and
     * speed_text stay as they were. The next measured span then reaches back to the last fix
     * without speed.
     */
    private void getspeed(Location location) {
        //get and calculate speed
        double newTime = System.currentTimeMillis();
        double newLat = location.getLatitude();
        double newLon = location.getLongitude();
        double dist = 0;
        double timeDifferent = 0;
        double speed = 0;
        if (location.hasSpeed()) {
            float ss = location.getSpeed();
            Log.w("speedsssss", "SPEEDsssssssss : " + String.valueOf(ss)+ "m/s");
        } else {
            // calculationBydistance gives kilometres: both are turned into metres and seconds.
            dist = calculationBydistance(newLat, newLon, oldLat, oldLon) * 1000;
            // Example: fixes at latitude 50.000 and 50.001 with equal longitude give about 0.1112
            // km, so dist is about 111.2 m. With 5000 ms between clock readings, timeDifferent is
            // 5.0 s and speed is about 22.2 m/s.
            timeDifferent = (newTime - curTime) / 1000;
            Log.w("newTime", String.valueOf(newTime));
            Log.w("curTime", String.valueOf(curTime));
            Log.w("ddddd", String.valueOf(dist));
            Log.w("tttttt", String.valueOf(timeDifferent));
            // Equal clock readings give a zero divisor: a zero distance then yields NaN, and any
            // other distance yields Infinity.
            speed = dist / timeDifferent;
            curTime = newTime;
            oldLat = newLat;
            oldLon = newLon;
            speed_text.setText(String.valueOf(speed)+ "m/s");
            Log.w("speed", "SPEED : " + String.valueOf(speed)+ "m/s");
        }
    }

    //haversine distance in kilometers
    public double calculationBydistance(double lat1, double lon1, double lat2,
                                        double lon2) {
        // a is the squared half-chord between the points and c the central angle in radians, so
        // the result is c times EARTH_RADIUS; swapping the two points gives the same value.
        double latDiff = Math.toRadians(lat2 - lat1);
        double lonDiff = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDiff / 2) * Math.sin(lonDiff / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return EARTH_RADIUS * c;
    }

    public void distanceBetween() {

        // Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
        // latitude before taking the straight-line length, an angle in degrees turned into metres.
        double meanLat = (latA + latB) / 2;

        double deltaLat = (latB - latA);

        double deltaLong = (lngB - lngA);

        // Example: at latitude 60 for both fixes, a longitude step of 0.001 degrees shrinks to
        // 0.0005 because cos 60 is 0.5. With no latitude step, that is about 8.73e-6 radians,
        // times 6371 km times 1000, or about 55.6 m.
        double final_deltaLong = deltaLong * Math.cos(Math.toRadians(meanLat));

        double final_res = Math.toRadians(Math.sqrt((final_deltaLong * final_deltaLong) + (deltaLat * deltaLat))) * EARTH_RADIUS * 1000;

        Log.e("diff_res", String.valueOf(final_res));

        // Location times are in milliseconds, turned into seconds; equal fix times give a zero
        // divisor and an Infinity or NaN speed.
        double time_diff = (new_location.getTime() - old_location.getTime()) / 1000.0;

        Log.e("time1", String.valueOf((double) new_location.getTime()));

        Log.e("time2", String.valueOf((double) old_location.getTime()));

        Log.e("time_res", String.valueOf(time_diff));

        // Metres over the fixes' own seconds; unlike the other two methods, this one does not look
        // at any speed the fixes carry.
        speed_text1.setText(String.valueOf(final_res / time_diff));

        Log.e("speed_res", String.valueOf(final_res / time_diff));
    }

    /**
     * Prefers the provider's own speed in m/s; otherwise divides the rounded haversine distance in
     * metres by the fix time difference in seconds.
     */
    public double getSpeed(Location currentLocation, Location oldLocation) {
        double currentLatitude = currentLocation.getLatitude();
        double currentLongitude = currentLocation.getLongitude();
        double lastLatitude = oldLocation.getLatitude();
        double lastLongitude = oldLocation.getLongitude();
        double speed = 0;

        if (currentLocation.hasSpeed()) {
            speed = currentLocation.getSpeed();
        } else {

            double earthRadius = 6371000; // meters

            double diffLat = Math.toRadians(currentLatitude - lastLatitude);
            double diffLon = Math.toRadians(currentLongitude - lastLongitude);
            double a = Math.sin(diffLat / 2) * Math.sin(diffLat / 2) +
                    Math.cos(Math.toRadians(currentLatitude)) * Math.cos(Math.toRadians(lastLatitude)) *
                            Math.sin(diffLon / 2) * Math.sin(diffLon / 2);
            double c = 2 * Math.asin(Math.sqrt(a));
            // Math.round keeps whole metres: 111.19 becomes 111, so over 5 s the speed is 22.2 m/s
            // rather than 22.238.
            double distance = Math.round(earthRadius * c);

            Log.i("getSpeed", "distance" + String.valueOf(distance));

            double time_diff = (currentLocation.getTime() - oldLocation.getTime()) / 1000.0;

            Log.i("getSpeed", "Time_diff" + String.valueOf(time_diff));

            // speed_text2 changes only in this branch; when the fix has its own speed, the method
            // just returns it and leaves the view as it was.
            speed_text2.setText(String.valueOf(distance / time_diff));

            speed = distance / time_diff;
        }
        return speed;
    }

    /**
     * Only the fine and coarse location permissions that are not yet granted go into the request.
     * Returns false when a request was sent, and true when both were already held.
     */
    private boolean checkAndRequestPermissions() {

        int camera_permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int write_storage_permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int coarse_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        int fine_location = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetooth_admin_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);

        List<String> listPermissionsNeeded = new ArrayList<>();


        if (fine_location != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (coarse_location != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
