/*
 * Shows the throttle position as a percentage, read from an OBD-II adapter over a Bluetooth RFCOMM
 * socket. onCreate connects one socket to the device given in the launching intent, and the start
 * button calls init, which runs Ytask. On a background thread the task repeatedly writes the
 * throttle request, parses each reply in readThrottleData into a 0 to 100 value and publishes it, so
 * that setTP can show it on the UI thread. The socket in wSocket is shared by the activity and the
 * task until onPause closes it; onResume connects a new one.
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

public class Throttle_Position extends AppCompatActivity {
    /**
     * Service UUID used by both socket factories in createBluetoothSocket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    BluetoothDevice device=null;
    String address;
    String readAt;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one connection used for both requests and replies; it is created in onCreate, closed
     * in onPause and replaced in onResume.
     */
    BluetoothSocket wSocket;
    TextView tpText=null;
    /**
     * This activity, passed to Ytask so progress updates can reach setTP.
     */
    Throttle_Position m=this;
    String TAG="Socket Connection";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.throttle__position);
        tpText=findViewById(R.id.s1);
        Button b=findViewById(R.id.start);
        final Intent i= getIntent();
        // The launching intent is expected to carry a BluetoothDevice under "device"; only its
        // address is reused, to fetch the device again from the adapter.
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
            // A running discovery scan slows connections, so it is cancelled before connect.
            mBluetoothAdapter.cancelDiscovery();
            Log.d(TAG, "...Connecting...");
            try {

                // Blocks the UI thread while connecting; a failure closes the screen.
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
                // A task is started only when readAt holds a value; every such click starts
                // another Ytask on the same socket.
                if (readAt!=null)
                {
                    Log.i("readAt",readAt);
                    init();
                }
            }
        });
    }
    public void setTP(String tPosition)
    {
        // Adds a percent sign, so a parsed value of 50 shows as "50%" and an unparsed raw reply is
        // shown with "%" after it.
        tpText.setText(tPosition+"%");
    }
    public void init()
    {
        Ytask yasha=new Ytask(m);
        yasha.execute("");

    }
    private void sendCmd(BluetoothSocket s, String cmd) throws IOException
    {
        OutputStream out = s.getOutputStream();
        // The trailing carriage return ends the command for the adapter.
        out.write((cmd + "\r").getBytes());
        out.flush();
    }

    private String readCmd(BluetoothSocket s) throws Exception
    {
        InputStream in = s.getInputStream();
        int b;
        StringBuilder res = new StringBuilder();
        // Collects bytes until the adapter's '>' prompt, which marks the end of a reply and is not
        // kept.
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

    private String readThrottleData(BluetoothSocket s,int id) throws Exception
    {
        // The 400 ms pause gives the adapter time to answer, and it also paces the polling loop.
        Thread.sleep(400);
        InputStream in = s.getInputStream();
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
        Log.i("com.example.app", "rawData: "+ sp);
        // Positions 6 and 7 are read on the expectation that the echoed "01 11" and a carriage
        // return come first, as in "01 11\r41 11 80"; a reply shorter than eight characters throws
        // and stops the polling task.
        char char6=sp.charAt(6);
        char char7=sp.charAt(7);
        if ((String.valueOf(char6)).equalsIgnoreCase("4") && (String.valueOf(char7)).equalsIgnoreCase("1"))
        {
            // For "01 11\r41 11 80": the CR turns into a space, the echo is dropped, the "41 11"
            // header becomes a space, and after trimming data[0] is "80".
            sp=sp.replaceAll("\r"," ").replaceAll("01 11","");
            sp=sp.replaceAll("41 11"," ").trim();
            String[] data=sp.split(" ");
            int a=Integer.decode("0x"+data[0]);
            Log.i("com.example.app", "rawData: " + sp);
            Log.i("com.example.app", "data: " + data[0]);
            Log.i("com.example.app", "datawew: " + Integer.decode("0x" + data[0]));
            Log.i("com.example.app", "datawew: " + Integer.decode("0x" + data[0]));
            //calculate TP
            int values=((a*100)/255);
            sp= String.valueOf(values);
        }
        return sp;
    }


    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // From API 10, the insecure RFCOMM factory is called through reflection; if that fails for
        // any reason, it is logged and the secure factory below is used.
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
            // After this close, the background task's next socket call throws and its loop exits.
            wSocket.close();
            Log.i("Close socket","closed");
        }
        catch (IOException e)
        {e.printStackTrace();}

    }
    private class Ytask extends AsyncTask<String,String,String>
    {
        Throttle_Position main;
        public Ytask(Throttle_Position main)
        {
            this.main=main;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Only updates tagged "tp", in any case, reach setTP; values[0] carries the reading.
            if (values[1].equalsIgnoreCase("tp"))
            {
                main.setTP(values[0]);
            }
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                // Sends the request, reads and parses the reply, and publishes it, over and over;
                // the only way out is an exception from sendCmd or readThrottleData, after which ""
                // is returned.
                while (true)
                {
                    sendCmd(wSocket,"01 11");
                    String value=readThrottleData(wSocket,1);
                    publishProgress(value,"tp");
                }
            }
            catch (Exception e)
            {
                Log.i("com.example.app",e.getMessage());
                return "";
            }

        }
    }
}
