/*
 * Shows a live percentage read over a Bluetooth RFCOMM socket from an adapter that answers to the
 * name ELM327. onCreate takes the device from the intent and connects on the UI thread. The Start
 * button launches Ytask, which resets the adapter with "AT Z" and checks the reply for that name.
 * Ytask then sends "01 49" repeatedly, parses each reply in readPedalData and publishes the value
 * to setDpedal. The socket field and the reply fields readAT and read are shared by the activity
 * and the task. onPause closes the socket, and onResume reconnects and restarts polling when Start
 * is hidden.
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

public class Accelerator_D extends AppCompatActivity{
	
	
	Button button;
	String address;
	BluetoothDevice device=null;
	Accelerator_D activity=this;
	TextView accDText=null;
	/**
	 * Stays null until the first reset reply arrives; once set, it survives into later tasks, so a
	 * task started from onResume skips the opening reset.
	 */
	String readAT;
	/**
	 * Holds characters 7 to 12 of the latest reset reply; the task compares this to "ELM327" to
	 * decide between polling and resetting again.
	 */
	String read;
	/**
	 * Replaced by onResume after onPause closes it; the task reads this field for every command,
	 * so a restarted task talks over the new socket.
	 */
	BluetoothSocket wSocket;
	private static final String TAG = "bluetooth1";
	private BluetoothAdapter mBluetoothAdapter;

	// Well known RFCOMM UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accelerator__d);
		accDText=findViewById(R.id.s1);
		button = findViewById(R.id.start);
		
		//get device passed in the intent extras
		Intent intent = getIntent();
		// The caller must put a BluetoothDevice in the extras under the key "device"; without
		// extras or that key, this line throws before any socket exists.
		device = intent.getExtras().getParcelable("device");
		address= device.getAddress();
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Shadows the field: the device is looked up again by its address through the default
		// adapter, and only this local copy is used to build the socket.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		try {
			wSocket = createBluetoothSocket(device);
		} catch (IOException e) {
			errorExit("Fatal Error", "In onResume() and socket create failed: " + e.getMessage() + ".");
			return;
		}
	// Discovery is resource intensive.  Make sure it isn't going on
		// when you attempt to connect and pass your message.
		mBluetoothAdapter.cancelDiscovery();
	// Establish the connection.  This will block until it connects.
		
		Log.d(TAG, "...Connecting...");
		try {
			// This blocks the UI thread until the connection succeeds or fails; a failure closes
			// the screen.
			wSocket.connect();
			Log.d(TAG, "...Connection ok...");
		} catch (IOException e) {
			errorExit("Fatal Error", "In onCreate() and connect failed: " + e.getMessage() + ".");
		}
		Log.d(TAG, "...Create Socket...");
		
		// Polling starts on the button press, so the socket is connected before the first
		// command is sent.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				init();
			}
		});
	}
	
	/**
	 * Runs on the UI thread through onProgressUpdate; '%' is appended to whatever text arrives, so
	 * a raw reset reply is shown with it too.
	 */
	public void setDpedal(String dPedal)
	{
		accDText.setText(dPedal+'%');
	}
	public void init() 
	{	
		// Every call starts a separate task that keeps polling until an exception ends its loop.
		Ytask task = new Ytask(activity);
        task.execute("");
	}
	
	private void sendCmd(BluetoothSocket wSocket,String cmd) throws IOException 
   {
    	OutputStream outputStream = wSocket.getOutputStream();
				
		Log.i("Commanad",cmd);
    			
    	// Each command ends with a carriage return and is encoded in the platform default charset.
    	outputStream.write((cmd + "\r").getBytes());
    	outputStream.flush();
   }
    
   /**
    * Collects one full reply, up to the '>' prompt, after a reset and hides Start when the name is
    * found; the trimmed reply is returned to the task.
    */
   private String readCmd(BluetoothSocket socket) throws Exception
   {
	   InputStream in = socket.getInputStream();
	   int value; 
	   StringBuilder res = new StringBuilder();

	       //Read until '>' arrives; the end of the stream ends the task
	       while ((char) (value = in.read()) != '>') {
	           if (value == -1)
	               throw new IOException("end of stream");
	           res.append((char)value);
	       }
	       
	   String rawData = res.toString().trim();
	       
	   Log.i("AT commands",rawData);
	   
	   // A trimmed reply shorter than 13 characters makes substring throw, and doInBackground's
	   // catch then ends polling.
	   String read = rawData.substring(7,13);
	   		
	   Log.i("readNew",read);
	   
	   if(read.equalsIgnoreCase("ELM327"))
	   {
		   // readCmd runs on the task's worker thread, so hiding the button is posted to the UI
		   // thread; onResume later treats the hidden button as "polling was running".
		   runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				button.setVisibility(View.GONE);
			}
		});
	   }
	   
  	return rawData;
	}
   
   private String readPedalData(BluetoothSocket socket,int i) throws Exception 
	{
	   // Waits 400 ms before reading, so each poll cycle lasts at least that long.
	   Thread.sleep(400);
	   InputStream in = socket.getInputStream();
	   int value; 
	   StringBuilder res = new StringBuilder();

	       //Read until '>' arrives; the end of the stream ends the task
	       while ((char) (value = in.read()) != '>') {
	           if (value == -1)
	               throw new IOException("end of stream");
	           res.append((char)value);
	       }
	   
	    String rawData = res.toString().trim();
	    
	    Log.i("com.example.app", "rawData: "+rawData);
					String v1 = String.valueOf(rawData.charAt(6));
			    	String v2 = String.valueOf(rawData.charAt(7));
			    	// Only a reply with '4' and '1' at indexes 6 and 7 is parsed; any other reply
			    	// is returned unchanged and displayed as it is.
			    	if(v1.equalsIgnoreCase("4") && v2.equalsIgnoreCase("1"))
			    	{
			    		// Example: "01 49\r41 49 80" becomes "01 49 41 49 80", then " 41 49 80",
			    		// then "   80", and after trimming "80", so data[0] is "80".
			    		rawData = rawData.replaceAll("\r", " ").replaceAll("01 49", "").replaceAll("41 49", " ").trim();
			    		String data[] = rawData.split(" ");
			    		Log.i("com.example.app", "rawData: "+rawData);
			    		Log.i("com.example.app", "data: "+data[0]);
			    		Log.i("com.example.app", "datawew: "+Integer.decode("0x"+data[0]));
			    		Log.i("com.example.app", "datawew: "+Integer.decode("0x"+data[0]));
			    		int raw = Integer.decode("0x"+data[0]);
			    		// Scales one byte to 0–100 with integer division: 0x80 is 128, and
			    		// 128*100/255 gives 50; 0xFF gives 100.
			    		int values = raw*100/255;
			    		Log.i("com.example.app", "values RPM: "+values);
			    		rawData = String.valueOf(values);
			    	}
							
	    return rawData;
	}
	/**
	 * On API level 10 and up, the insecure RFCOMM socket is created through reflection; if that
	 * throws for any reason, the error is logged and the secure socket is returned instead.
	 */
	private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException
 {
   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
       try 
       {
           final Method method = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
           return (BluetoothSocket) method.invoke(device, MY_UUID);
       } catch (Exception e) {
           Log.e(TAG, "Could not create Insecure RFComm Connection",e);
       }
   }
	   return  device.createRfcommSocketToServiceRecord(MY_UUID);
 }
 
	private void errorExit(String title, String message){
		// finish does not stop the calling method, so after a connect failure onCreate still goes
		// on to set the click listener.
		Toast.makeText(getBaseContext(), title + " - " + message, Toast.LENGTH_LONG).show();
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
			if (button.getVisibility() == View.GONE)
				init();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			wSocket.close();
			Log.i("Close socket", "closed");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
		/**
		 * The worker sends commands and blocks on replies off the UI thread; publishProgress hands
		 * each text to onProgressUpdate on the UI thread.
		 */
		private class Ytask extends AsyncTask<String, String, String> 
	{
		Accelerator_D main;

//A work task that will run in a separate thread
	public Ytask(Accelerator_D main) 
	{
			super();
		    this.main=main;
		}
	@Override
	protected void onProgressUpdate(String... params) 
	{
	    	// params[0] is the text to show and params[1] is a tag; every publish in this task
	    	// uses "dPedal", so all of them reach setDpedal.
	    	if(params[1].equalsIgnoreCase("dPedal"))
	    	main.setDpedal(params[0]);
	}
	@Override
	protected String doInBackground(String... arg0) {
	try{
			
			// Runs until any exception, such as a closed socket after onPause, escapes to the
			// catch below.
			while (true) {
				if(readAT==null)
				{
					sendCmd(wSocket, "AT Z");
					readAT = readCmd(wSocket);
					publishProgress(readAT, "dPedal");
					// Uses the same indexes as readCmd, so a short reply throws here as well.
					read = readAT.substring(7, 13);
					Log.i("read",read);
				}
				if (read.equalsIgnoreCase("ELM327"))
					{
	    					sendCmd(wSocket, "01 49");
	    					String valuestr = readPedalData(wSocket,1);
	    					publishProgress(valuestr, "dPedal");
					}
	    				else
	    				{
							// Without a match, the reset is sent again and its reply is checked for
							// the name again.
							sendCmd(wSocket, "AT Z");
							readAT = readCmd(wSocket);
							publishProgress(readAT, "dPedal");
							read = readAT.substring(7, 13);
							if (read.equalsIgnoreCase("ELM327"))
							{
		    					sendCmd(wSocket, "01 49");
		    					String valuestr = readPedalData(wSocket,1);
		    					publishProgress(valuestr, "dPedal");
						}
							else
							{
							// After a second mismatch, one more reset is sent but read is not
							// updated, so the next pass still sees the old mismatch and resets
							// again.
							sendCmd(wSocket, "AT Z");
							readAT = readCmd(wSocket);
							publishProgress(readAT, "dPedal");
							}
	    				}
					}
	    		}
	    		catch(Exception e)
	    		{
	    			Log.i("com.example.app", e.getMessage());
	    		}
	    		return "";
	    	}
	    }
	
}
