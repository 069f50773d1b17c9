/*
 * Connects over Bluetooth RFCOMM to the device passed in the launch intent and, once Start is
 * tapped, polls it from an AsyncTask, showing each reply in the s1 view. The task sends a reset,
 * cuts six characters from its reply into the shared field read, and while they match the expected
 * name repeats the "01 C4" query. readCmd hides Start once the name is seen. onPause closes the
 * socket, which ends a running task, and onResume reconnects and restarts polling if Start is
 * hidden.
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

public class Engine_Idle extends AppCompatActivity {
    private static final String TAG = "bluetooth1";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    BluetoothDevice device = null;
    BluetoothSocket wSocket;
    /**
     * read holds the six characters the loop compares, and readAT holds the latest reset reply,
     * null at first. Both outlive a task, so a later task skips the first reset and starts from
     * the old read.
     */
    String address, read, readAT;
    Button button;
    Engine_Idle m = this;
    private BluetoothAdapter mBluetoothAdapter;
    TextView idle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine__idle);

        idle = findViewById(R.id.s1);
        button = findViewById(R.id.start);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Without extras, or without a "device" parcelable, b or device is null and the next
        // dereference throws.
        device = b
                .getParcelable("device");
        address = device.getAddress();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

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

        // Every tap starts another task through init; Start stays visible until a reset reply
        // carries the expected name.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });

    }

    public void setDATA(String data) {
        idle.setText(data);
    }

    public void init() {
        Ytask task = new Ytask(m);
        task.execute("");
    }

    private class Ytask extends AsyncTask<String, String, String> {
        Engine_Idle main;

        public Ytask(Engine_Idle main) {
            this.main = main;
        }

        /**
         * params[0] is the text and params[1] a tag; only "e_idle" reaches setDATA, on the UI
         * thread, and each publish here uses that tag.
         */
        protected void onProgressUpdate(String... params) {
            if (params[1].equalsIgnoreCase("e_idle")) {
                main.setDATA(params[0]);
            }
        }

        @Override
        protected String doInBackground(String... bpm) {

            try {

                // Nothing breaks this loop: it ends only when an exception escapes, and the task
                // then returns an empty string. Examples are a failed read after onPause closes
                // the socket, or a reply too short to cut.
                while (true) {

                    if (readAT == null) {

                        sendCmd(wSocket, "AT Z");
                        readAT = readCmd(wSocket);
                        publishProgress(readAT, "e_idle");
                        // Takes indices 7 to 12 of the trimmed reply; fewer than 13 characters
                        // would throw, though readCmd has already made the same cut and would
                        // throw first.
                        read = readAT.substring(7, 13);
                        Log.i("read", read);

                    }

                    // Each matching pass sends one query and waits for its prompt, so readData's
                    // 400 ms pause plus the reply time sets the poll rate.
                    if (read.equalsIgnoreCase("ELM327")) {
                        sendCmd(wSocket, "01 C4");
                        String valuestr = readData(wSocket, 1);
                        publishProgress(valuestr, "e_idle");

                    } else {
                        // Without the name the reset is sent again, and its reply checked again.
                        sendCmd(wSocket, "AT Z");
                        readAT = readCmd(wSocket);
                        publishProgress(readAT, "e_idle");
                        read = readAT.substring(7, 13);


                        if (read.equalsIgnoreCase("ELM327")) {
                            sendCmd(wSocket, "01 C4");
                            String valuestr = readData(wSocket, 1);
                            publishProgress(valuestr, "e_idle");
                        } else {
                            // This reply is shown, but read keeps the non-matching value cut
                            // above, so the next pass enters the else branch again.
                            sendCmd(wSocket, "AT Z");
                            readAT = readCmd(wSocket);
                            publishProgress(readAT, "e_idle");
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
     * The carriage return ends the command, and flush sends it at once, before the caller starts
     * reading.
     */
    private void sendCmd(BluetoothSocket wSocket, String cmd) throws IOException {
        OutputStream out = wSocket.getOutputStream();
        out.write((cmd+"\r").getBytes());
        Log.i("Command", cmd);
        out.flush();
    }

    /**
     * Runs on the background thread: collects bytes until the '>' prompt, which is dropped, and
     * trims them. On a name match it hides Start through runOnUiThread, since views may change
     * only on the UI thread.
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

        Log.i("com.example.app", "values RPM: " + rawData);

        return rawData;
    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
            throws IOException {
        // From API 10 the insecure socket factory is called by reflection; any failure there is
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
    /**
     * Shows a toast and closes the screen.
     */
    private void errorExit(String title, String message) {
        // finish does not stop the caller, which must return by itself after errorExit.
        Toast.makeText(getBaseContext(), title + " - " + message,
                Toast.LENGTH_LONG).show();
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
            // A hidden Start means a reset reply had already matched, so polling resumes without a
            // tap.
            if (button.getVisibility() == View.GONE)
                init();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Closing the socket makes a read blocked in a running task fail, ending its loop
            // through the catch.
            wSocket.close();
            Log.i("Close socket", "closed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
