/*
 * Hands bound clients in the same process the service object itself through LocalBinder, so they
 * call its methods directly; getTime returns null on each call.
 */
package com.app.obdii;

import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Server extends Service {

    IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public Server getServerInstance() {
            return Server.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public BluetoothSocket getTime() {
        return null;
    }
}
