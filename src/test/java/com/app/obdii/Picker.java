package com.app.obdii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

/** Does the user's part: pairs devices, chooses one and a screen in the picker, presses Start. */
final class Picker {

    static Set<BluetoothDevice> pair(String... addresses) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String address : addresses) {
            BluetoothDevice device = bluetooth.getRemoteDevice(address);
            shadowOf(device).setName("OBDII");
            devices.add(device);
        }
        shadowOf(bluetooth).setBondedDevices(devices);
        return devices;
    }

    /** Chooses the device with this address, then the screen with this name; returns what starts. */
    static Intent choose(String address, String screen) {
        Device_List picker = Robolectric.setupActivity(Device_List.class);
        ListView list = picker.findViewById(R.id.list);
        click(list, address);
        click(list, screen);
        return shadowOf(picker).getNextStartedActivity();
    }

    private static void click(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().endsWith(item)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        controller.get().findViewById(R.id.start).performClick();
        return controller;
    }

    /** Lets the screen's task run, for ten seconds at most, until s1 shows the expected text. */
    static String await(Activity screen, String expected) throws InterruptedException {
        TextView s1 = screen.findViewById(R.id.s1);
        for (int i = 0; i < 100 && !s1.getText().toString().equals(expected); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return s1.getText().toString();
    }
}
