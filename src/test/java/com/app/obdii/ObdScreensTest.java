package com.app.obdii;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import elm327.Elm327;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ObdScreensTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Speed", "Speed", 0x0D, 60, "60km/h"},
                {"Throttle Position", "Throttle_Position", 0x11, 0x80, "50%"},
                {"Accelerator D", "Accelerator_D", 0x49, 0x33, "20%"},
                {"Accelerator E", "Accelerator_E", 0x4A, 0x66, "40%"},
                {"Accelerator F", "Accelerator_F", 0x4B, 0xCC, "80%"},
                {"Engine Idle", "Engine_Idle", 0xC4, 0x2A, "01 C4\r41 C4 2A"},
                {"MISC", "MISC", 0xC3, 0x1234, "01 C3\r41 C3 12 34"}});
    }

    private final String label;
    private final String screen;
    private final int pid;
    private final int value;
    private final String shown;

    public ObdScreensTest(String label, String screen, int pid, int value, String shown) {
        this.label = label;
        this.screen = screen;
        this.pid = pid;
        this.value = value;
        this.shown = shown;
    }

    @Test
    public void showsTheAdaptersReading() throws Exception {
        BluetoothDevice device = Picker.pair(ADDRESS).iterator().next();
        new Elm327().setValue(pid, value).plugInto(device);

        Intent intent = Picker.choose(ADDRESS, label);
        assertEquals("com.app.obdii." + screen, intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Picker.start(intent);
        assertEquals(shown, Picker.await(controller.get(), shown));
        controller.pause();
    }
}
