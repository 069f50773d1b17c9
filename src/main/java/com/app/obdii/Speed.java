/*
 * Shows live vehicle speed from an OBD-II adapter reached over a Bluetooth RFCOMM socket. onCreate
 * takes the device passed in the launching intent, then opens and connects one socket held in
 * wSocket, and wires the start button to init. init starts Ytask, which loops on a background
 * thread: it sends the speed request, parses the reply in readSpeedData and publishes it, so that
 * setSpeed updates the text view on the UI thread. The activity and the task share the socket;
 * onPause closes it and onResume connects a new one.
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

public class Speed extends AppCompatActivity {
    /**
     * Single connection used both to write requests and to read replies; it is set in onCreate,
     * closed in onPause and replaced in onResume.
     */
    BluetoothSocket wSocket=null;
    BluetoothDevice device=null;
    String address;
    String readAt;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Reference to this activity, handed to Ytask in init so the task can push readings back to
     * the view.
     */
    Speed m=this;
    String TAG="Socket Connection";
    TextView speedText=null;
    /**
     * Service UUID passed to both socket factories in createBluetoothSocket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed);
        speedText=findViewById(R.id.s1);
        Button b=findViewById(R.id.start);
        final Intent i= getIntent();
        // Expects a BluetoothDevice parcelable under the "device" extra; its address is then
        // looked up again through the adapter into a local that shadows the field.
        device= i.getExtras().getParcelable("device");
        address =device.getAddress();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothAdapter != null) {
            try {
                wSocket = createBluetoothSocket(device);
            } catch (IOException e1) {
                errorExit("Fatal Error", "In onResume() and socket create failed: " + e1.getMessage() + ".");
                return;
            }
            // Discovery is stopped before connecting because an ongoing scan slows a Bluetooth
            // connection down.
            mBluetoothAdapter.cancelDiscovery();
            Log.d(TAG, "...Connecting...");
            try {

                // connect blocks the UI thread until the link is made or fails; a failure closes
                // the screen.
                wSocket.connect();
                Log.d(TAG, "...Connection ok...");
                sendCmd(wSocket,"AT Z");
                readAt=readCmd(wSocket);
            } catch (IOException e) {
                errorExit("Fatal Error", "In onCreate() and connection failed: " + e.getMessage() + ".");
            }catch (Exception o)
            {
                o.printStackTrace();
            }
            Log.d(TAG, "...Create Socket...");
        }
        else
        {
            Toast.makeText(this, "Device not found", Toast.LENGTH_SHORT).show();
        }

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polling starts only when readAt holds a value, and each such click starts a new
                // Ytask on the same socket.
                if (readAt!=null)
                {
                    Log.i("readAt",readAt);
                    init();
                }
            }
        });
    }
    public void setSpeed(String mspeed)
    {
         // Appends the unit, so a decoded reply of 60 shows as "60km/h", while a reply that was
         // not parsed is shown raw with the unit after it.
         speedText.setText(mspeed+"km/h");
    }
    public void init()
    {
        Ytask yasha=new Ytask(m);
        yasha.execute("");

    }
    private void sendCmd(BluetoothSocket soc, String cmd) throws IOException
    {
        OutputStream out = soc.getOutputStream();
        Log.i("cmd",cmd);
        // Every request ends with a carriage return, which the adapter takes as the end of a
        // command.
        out.write((cmd + "\r").getBytes());
        out.flush();
    }

    private String readCmd(BluetoothSocket soc) throws Exception
    {
        InputStream in = soc.getInputStream();
        int b;
        StringBuilder res = new StringBuilder();
        // Reads one byte at a time up to the '>' prompt the adapter prints when it is ready for
        // the next command; the prompt itself is not kept.
        while(true)
        {
            b = in.read();
            if (b == -1)
                throw new IOException("end of stream");
            if((char)(b) == '>')
                break;
            res.append((char)(b));
        }
        String sp= res.toString().trim();
        Log.i("AT commands",sp);
        return sp;
    }

    private String readSpeedData(BluetoothSocket soc,int id) throws Exception
    {
        // Waits 400 ms so the adapter can answer the request just sent; this sleep also sets the
        // polling rate.
        Thread.sleep(400);
        InputStream in = soc.getInputStream();
         int b;
          StringBuilder res = new StringBuilder();
         while(true)
         {
            b = in.read();
            if (b == -1)
                throw new IOException("end of stream");
            if((char)(b) == '>')
                break;
            res.append((char)(b));
         }
        String sp= res.toString().trim();
        Log.i("RawData",sp);
        // Characters 6 and 7 are checked because the reply is expected to begin with the echoed
        // request and a carriage return, as in "01 0D\r41 0D 3C", which has "41" there; a reply
        // shorter than eight characters throws here and ends the polling loop.
        char char6=sp.charAt(6);
        char char7=sp.charAt(7);
        Log.i("first6",String.valueOf(char6));
        Log.i("first7",String.valueOf(char7));
        if ((String.valueOf(char6)).equalsIgnoreCase("4") && (String.valueOf(char7)).equalsIgnoreCase("1"))
         {
            // Trace for "01 0D\r41 0D 3C": the CR becomes a space, the echoed "01 0D" is removed,
            // the "41 0D" header becomes a space, and trimming leaves "3C".
            sp=sp.replaceAll("\r"," ").replaceAll("01 0D","");
            sp=sp.replaceAll("41 0D"," ").trim();
            String[] data=sp.split(" ");
             Log.i("com.example.app", "rawData: "+ sp);
             Log.i("com.example.app", "data: "+ data[0]);
             Log.i("com.example.app", "datawew: "+ Integer.decode("0x"+data[0]));
             Log.i("com.example.app", "datawew: " + Integer.decode("0x" + data[0]));
             // The first byte after the header is the speed in km/h, so "3C" decodes to 60; a
             // reply without "41" at positions 6 and 7 is returned raw instead.
             int a = Integer.decode("0x" + data[0]);

             sp = a + "";
         }

        return sp;
    }


    /*
     * Create an RFCOMM socket to the OBD2 adapter, insecure if possible
     */
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // On API 10 and above, the insecure RFCOMM factory is looked up by reflection; any failure
        // in the lookup or the call is logged and falls through to the secure factory below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
            try {
                final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                return (BluetoothSocket) m.invoke(device, MY_UUID);
            } catch (Exception e) {
                Log.e(TAG, "Could not create Insecure RFComm Connection",e);
            }
        }
        return  device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    private void errorExit(String title, String message){
        Toast.makeText(getBaseContext(), title + " - " + message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause closed the socket: a new one is connected for Start to poll on.
        if (!wSocket.isConnected()) {
            try {
                wSocket = createBluetoothSocket(mBluetoothAdapter.getRemoteDevice(address));
                wSocket.connect();
            } catch (IOException e) {
                errorExit("Fatal Error", "In onResume() and connect failed: " + e.getMessage() + ".");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            // Closing here also makes the polling task's next read or write throw, which ends its
            // loop.
            wSocket.close();
            Log.i("Close socket","closed");
        }
        catch (IOException e)
        {e.printStackTrace();}

    }
    private class Ytask extends AsyncTask<String,String,String>
    {
        Speed main;
        public Ytask(Speed main)
        {
            this.main=main;
        }

        @Override
        protected void onProgressUpdate(String[] values) {
            // values[0] is the reading and values[1] its tag; the match ignores case, so the
            // "Speed" tag sent by doInBackground passes.
            if (values[1].equalsIgnoreCase("speed"))
            {
                main.setSpeed(values[0]);
            }
        }

        @Override
        protected String doInBackground(String... strings)
        {
           try
           {
               // Each pass sends one request, waits for its reply and publishes it; the loop ends
               // only when sendCmd or readSpeedData throws, and "" is returned only from that
               // path.
               while (true)
               {
                   sendCmd(wSocket,"01 0D");
                   String value=readSpeedData(wSocket,1);
                   publishProgress(value,"Speed");
               }
           }
           catch (Exception e)
           {
               Log.i("Com.OBDII.app",e.getMessage());
               return "";
           }
        }

    }
}
