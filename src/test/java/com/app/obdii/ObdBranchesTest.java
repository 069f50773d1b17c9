package com.app.obdii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import elm327.Elm327;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObdBranchesTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private ActivityController<? extends Activity> open(Elm327 elm327, String screen) throws Exception {
        elm327.plugInto(Picker.pair(ADDRESS).iterator().next());
        return Picker.start(Picker.choose(ADDRESS, screen));
    }

    @Test
    public void noDataIsShownAsAnUnparsedReply() throws Exception {
        String[][] screens = {{"Speed", "01 0D", "km/h"}, {"Throttle Position", "01 11", "%"},
                {"Accelerator D", "01 49", "%"}, {"Accelerator E", "01 4A", "%"}, {"Accelerator F", "01 4B", "%"}};
        for (String[] screen : screens) {
            ActivityController<? extends Activity> controller = open(new Elm327(), screen[0]);
            String expected = screen[1] + "\rNO DATA" + screen[2];
            assertEquals(screen[0], expected, Picker.await(controller.get(), expected));
            controller.pause();
        }
    }

    @Test
    public void startIsHiddenOnceTheAdapterNamesItself() throws Exception {
        for (String screen : new String[]{"Accelerator D", "Accelerator E", "Accelerator F", "Engine Idle", "MISC"}) {
            ActivityController<? extends Activity> controller = open(new Elm327(), screen);
            View start = controller.get().findViewById(R.id.start);
            for (int i = 0; i < 100 && start.getVisibility() != View.GONE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(screen, View.GONE, start.getVisibility());
            controller.pause();
        }
    }

    @Test
    public void pausingClosesTheSocketAndEndsTheTask() throws Exception {
        ActivityController<? extends Activity> controller = open(new Elm327().setValue(0x0D, 60), "Speed");
        assertEquals("60km/h", Picker.await(controller.get(), "60km/h"));
        controller.pause();
        assertFalse(((Speed) controller.get()).wSocket.isConnected());
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Com.OBDII.app").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the task has ended", ShadowLog.getLogsForTag("Com.OBDII.app").isEmpty());
    }

    @Test
    public void thePickerStartsTheChosenScreenWithTheChosenDevice() {
        Picker.pair("00:11:22:33:44:01", "00:11:22:33:44:02");
        Intent intent = Picker.choose("00:11:22:33:44:02", "Throttle Position");
        assertEquals(Throttle_Position.class.getName(), intent.getComponent().getClassName());
        BluetoothDevice device = intent.getParcelableExtra("device");
        assertEquals("00:11:22:33:44:02", device.getAddress());
    }
}
