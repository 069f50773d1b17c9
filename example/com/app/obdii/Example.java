/*
 * The README's start: runs the app under Robolectric, the host here, doing the phone's and the
 * user's part, and prints what the screens show. Run it with: mvn -B -q test -Dtest=Example
 */
package com.app.obdii;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import elm327.Elm327;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The GPS speed screen, fed two fixes 100 m apart and 5 s apart: 20 m/s.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.0, 0));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        gps.simulateLocation(fix(52.0 + 100 / 111194.93, 5000));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.old_res, R.id.new_loc_res, R.id.speed_res, R.id.speed_res1, R.id.speed_res2}) {
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": " + text(main, id));
        }

        // The OBD-II screens, on the adapter stand-in paired with a value for each PID.
        Elm327 elm327 = new Elm327().setValue(0x0D, 60).setValue(0x11, 0x80).setValue(0x49, 0x33)
                .setValue(0x4A, 0x66).setValue(0x4B, 0xCC).setValue(0xC4, 0x2A).setValue(0xC3, 0x1234);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));

        Device_List picker = Robolectric.setupActivity(Device_List.class);
        ListView list = picker.findViewById(R.id.list);
        System.out.println("OBD-II: paired " + list.getItemAtPosition(0).toString().replace("\n", " "));
        shadowOf(list).performItemClick(0);
        for (int i = 0; i < list.getCount(); i++) {
            elm327.plugInto(device);
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(picker).getNextStartedActivity();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Device_List.SCREENS[i].asSubclass(Activity.class), intent).setup();
            screen.get().findViewById(R.id.start).performClick();
            String shown = text(screen.get(), R.id.s1);
            for (int wait = 0; wait < 100 && (shown.isEmpty() || shown.contains("ELM327")); wait++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
                shown = text(screen.get(), R.id.s1);
            }
            System.out.println("  " + list.getItemAtPosition(i) + ": " + shown.replace("\r", "\\r"));
            screen.pause().stop().destroy();
        }
    }

    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(5.0);
        location.setTime(1_700_000_000_000L + time);
        return location;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
