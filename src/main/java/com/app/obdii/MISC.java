/*
 * Connects by RFCOMM to the device from the launch intent, and a Start tap runs an AsyncTask that
 * polls it, showing every reply in the misc view. The task sends a reset and checks six characters
 * of its reply against the expected name kept in read; while they match it repeats the "01 C3"
 * query. readCmd hides Start after a match. onPause closes the socket, which ends the task, and
 * onResume reconnects and restarts polling when Start is hidden.
 */
package com.app.obdii;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class MISC extends AppCompatActivity {

    private static final String TAG = "bluetooth1";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    BluetoothDevice device = null;
    BluetoothSocket wSocket;
    MISC m = this;
    /**
     * readAT starts null, so the first pass sends a reset. It and read persist across tasks, so a
     * task started after one has run reuses the last read and skips that first reset.
     */
    String address, read, readAT;
    Button button;
    TextView misc = null;
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.misc);

        misc = findViewById(R.id.s1);

        button = findViewById(R.id.start);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The intent must carry a "device" parcelable; otherwise b or device is null and onCreate
        // throws on the next call.
        device = b
                .getParcelable("device");
        address = device.getAddress();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The socket is made from a device fetched again by address, the same way onResume
        // rebuilds it.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        try {
            wSocket = createBluetoothSocket(device);
        } catch (IOException e1) {
            errorExit("Fatal Error",
                    "In onResume() and socket create failed: " + e1.getMessage()
                            + ".");
            return;
        }

        mBluetoothAdapter.cancelDiscovery();
        Log.d(TAG, "...Connecting...");
        try {
            wSocket.connect();
            Log.d(TAG, "...Connection ok...");
        } catch (IOException e1) {
            errorExit("Fatal Error", "In onCreate() and connect failed: " + e1.getMessage() + ".");
        }

        Log.d(TAG, "...Create Socket...");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();

            }
        });
    }

    public void setDATA(String data) {
        misc.setText(data);
    }

    public void init() {
        Ytask task = new Ytask(m);
        task.execute("");
    }

    private class Ytask extends AsyncTask<String, String, String> {
        MISC main;

        public Ytask(MISC main) {
            this.main = main;
        }

        /**
         * Shows params[0] only when the tag in params[1] is "data", the tag every publish in this
         * task uses; runs on the UI thread.
         */
        protected void onProgressUpdate(String... params) {
            if (params[1].equalsIgnoreCase("data")) {
                main.setDATA(params[0]);
            }
        }

        @Override
        protected String doInBackground(String... bpm) {

            try {

                // The loop ends only through an exception, and the catch then returns an empty
                // string. Causes include a read failing once onPause closes the socket, an ended
                // stream, or a reply too short for substring.
                while (true) {

                    if (readAT == null) {

                        sendCmd(wSocket, "AT Z");
                        readAT = readCmd(wSocket);
                        publishProgress(readAT, "data");
                        // Takes the characters at indices 7 to 12; a trimmed reply under 13
                        // characters would throw, though readCmd makes the same cut first.
                        read = readAT.substring(7, 13);
                        Log.i("read", read);

                    }

                    // One query per matching pass; readData's 400 ms wait plus the reply time
                    // spaces the polls.
                    if (read.equalsIgnoreCase("ELM327")) {
                        sendCmd(wSocket, "01 C3");
                        String valuestr = readData(wSocket, 1);
                        publishProgress(valuestr, "data");

                    } else {
                        // Without the name the reset is sent again, and its reply checked again.
                        sendCmd(wSocket, "AT Z");
                        readAT = readCmd(wSocket);
                        publishProgress(readAT, "data");
                        read = readAT.substring(7, 13);


                        if (read.equalsIgnoreCase("ELM327")) {
                            sendCmd(wSocket, "01 C3");
                            String valuestr = readData(wSocket, 1);
                            publishProgress(valuestr, "data");
                        } else {
                            // read is not refreshed from this reply, so the next pass compares the
                            // value cut above and comes back here.
                            sendCmd(wSocket, "AT Z");
                            readAT = readCmd(wSocket);
                            publishProgress(readAT, "data");
                        }
                    }

                }

            } catch (Exception e) {
                Log.i("com.example.app", e.getMessage());
                return "";
            }
        }
    }

    /**
     * Appends the carriage return that ends a command, and flushes so the command goes out before
     * the read.
     */
    private void sendCmd(BluetoothSocket wSocket, String cmd) throws IOException {
        OutputStream out = wSocket.getOutputStream();
        out.write((cmd+"\r").getBytes());
        Log.i("Command", cmd);
        out.flush();
    }

    /**
     * Called from the task thread: reads up to the '>' prompt, which is left out, and trims the
     * text. When characters 7 to 12 match the name, it posts the hiding of Start to the UI thread.
     */
    private String readCmd(BluetoothSocket wSocket) throws Exception {
        InputStream in = wSocket.getInputStream();
        int b;

        StringBuilder res = new StringBuilder();
        // read until '>' arrives; the end of the stream ends the task
        while ((char) (b = in.read()) != '>') {
            if (b == -1)
                throw new IOException("end of stream");
            res.append((char) b);
        }

        String rawData = res.toString().trim();

        Log.i("AT commands", rawData);

        String read=rawData.substring(7, 13);
        Log.i("readNew",read);

        if(read.equalsIgnoreCase("ELM327"))
        {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.GONE);
                }
            });
        }

        return rawData;
    }

    /**
     * Pauses 400 ms, then returns the trimmed text up to the '>' prompt as it is.
     */
    private String readData(BluetoothSocket wSocket, int index) throws Exception {
        Thread.sleep(400);

        InputStream in = wSocket.getInputStream();
        int b;

        StringBuilder res = new StringBuilder();
        // read until '>' arrives; the end of the stream ends the task
        while ((char) (b = in.read()) != '>') {
            if (b == -1)
                throw new IOException("end of stream");
            res.append((char) b);
        }


        String rawData = res.toString().trim();
        Log.i("new data", rawData);

        Log.i("com.example.app", "values data: " + rawData);

        return rawData;
    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
            throws IOException {
        // API 10 and later try the insecure factory by reflection; if that throws, the error is
        // logged and the standard factory is used with the same UUID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                final Method m = device.getClass().getMethod(
                        "createInsecureRfcommSocketToServiceRecord",
                        UUID.class);
                return (BluetoothSocket) m.invoke(device, MY_UUID);
            } catch (Exception e) {
                Log.e(TAG, "Could not create Insecure RFComm Connection", e);
            }
        }
        return device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    private void errorExit(String title, String message) {
        Toast.makeText(getBaseContext(), title + " - " + message,
                Toast.LENGTH_LONG).show();
        // Closes the screen after the toast; the caller keeps running and must return on its own.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause closed the socket: a new one is connected, and polling that was running (Start
        // is hidden then) starts again on it.
        if (!wSocket.isConnected()) {
            try {
                wSocket = createBluetoothSocket(mBluetoothAdapter.getRemoteDevice(address));
                wSocket.connect();
            } catch (IOException e) {
                errorExit("Fatal Error", "In onResume() and connect failed: " + e.getMessage() + ".");
                return;
            }
            // Start is hidden only after a matched reply, so polling is resumed without a new tap.
            if (button.getVisibility() == View.GONE)
                init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A read blocked in the task fails once the socket closes, which ends its loop.
            wSocket.close();
            Log.i("Close socket", "closed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
