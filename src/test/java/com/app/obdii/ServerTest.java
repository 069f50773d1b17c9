package com.app.obdii;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void aBoundCallerGetsTheServiceBack() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Server.class);
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));

        ServiceController<Server> controller = Robolectric.buildService(Server.class, intent).create();
        Server.LocalBinder binder = (Server.LocalBinder) controller.get().onBind(intent);
        assertSame(controller.get(), binder.getServerInstance());
    }
}
