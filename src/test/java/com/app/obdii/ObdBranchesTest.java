package com.app.obdii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import elm327.Elm327;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObdBranchesTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /** Each screen, its request and the unit that it puts after the reply. */
    private static final String[][] SCREENS = {{"Speed", "01 0D", "km/h"}, {"Throttle Position", "01 11", "%"},
            {"Accelerator D", "01 49", "%"}, {"Accelerator E", "01 4A", "%"}, {"Accelerator F", "01 4B", "%"},
            {"Engine Idle", "01 C4", ""}, {"MISC", "01 C3", ""}};

    private ActivityController<? extends Activity> open(Elm327 elm327, String screen) throws Exception {
        elm327.plugInto(Picker.pair(ADDRESS).iterator().next());
        return Picker.start(Picker.choose(ADDRESS, screen));
    }

    @Test
    public void noDataIsShownAsAnUnparsedReply() throws Exception {
        for (String[] screen : Arrays.copyOf(SCREENS, 5)) {
            ActivityController<? extends Activity> controller = open(new Elm327(), screen[0]);
            String expected = screen[1] + "\rNO DATA" + screen[2];
            assertEquals(screen[0], expected, Picker.await(controller.get(), expected));
            controller.pause();
        }
    }

    @Test
    public void aScreensTaskEndsWhenTheAdapterDropsTheLink() throws Exception {
        // Tasks run one after another, so a task that went on would hold up the next screen's.
        for (int i = 0; i <= SCREENS.length; i++) {
            String[] screen = SCREENS[i % SCREENS.length];
            Elm327 elm327 = new Elm327();
            ActivityController<? extends Activity> controller = open(elm327, screen[0]);
            String expected = screen[1] + "\rNO DATA" + screen[2];
            String after = i == 0 ? screen[0] : screen[0] + " after " + SCREENS[i - 1][0] + "'s adapter dropped the link";
            assertEquals(after, expected, Picker.await(controller.get(), expected));
            elm327.unplug();
        }
    }

    @Test
    public void readingGoesOnAfterTheScreenResumes() throws Exception {
        for (String[] screen : SCREENS) {
            Elm327 elm327 = new Elm327();
            ActivityController<? extends Activity> controller = open(elm327, screen[0]);
            String expected = screen[1] + "\rNO DATA" + screen[2];
            assertEquals(screen[0], expected, Picker.await(controller.get(), expected));
            controller.pause();
            // What shows after the screen resumes comes from the adapter's next link.
            ((TextView) controller.get().findViewById(R.id.s1)).setText("");
            elm327.plugInto(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
            controller.resume();
            View start = controller.get().findViewById(R.id.start);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
            assertEquals(screen[0] + " resumed", expected, Picker.await(controller.get(), expected));
            controller.pause();
        }
    }

    @Test
    public void aLaterResetThatNamesTheAdapterStartsTheReadings() throws Exception {
        for (String[] screen : Arrays.copyOfRange(SCREENS, 2, SCREENS.length)) {
            Elm327 elm327 = new Elm327().setBanner("OBDII v1.5");
            ActivityController<? extends Activity> controller = open(elm327, screen[0]);
            String unnamed = "AT Z\r\r\rOBDII v1.5" + screen[2];
            assertEquals(screen[0], unnamed, Picker.await(controller.get(), unnamed));
            elm327.setBanner("ELM327 v1.5");
            String expected = screen[1] + "\rNO DATA" + screen[2];
            assertEquals(screen[0] + " named", expected, Picker.await(controller.get(), expected));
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
