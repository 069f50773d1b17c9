package com.app.obdii;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices; once one is chosen, lists the seven reading screens and starts the
 * chosen one with that device under the "device" extra.
 */
public class Device_List extends AppCompatActivity {

    static final Class<?>[] SCREENS = {Speed.class, Throttle_Position.class, Accelerator_D.class,
            Accelerator_E.class, Accelerator_F.class, Engine_Idle.class, MISC.class};

    ListView list;
    BluetoothDevice device = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device__list);
        list = findViewById(R.id.list);

        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : devices) {
            names.add(d.getName() + "\n" + d.getAddress());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (device == null) {
                    device = devices.get(position);
                    list.setAdapter(new ArrayAdapter<>(Device_List.this, android.R.layout.simple_list_item_1,
                            getResources().getStringArray(R.array.screens)));
                } else {
                    Intent intent = new Intent(Device_List.this, SCREENS[position]);
                    intent.putExtra("device", device);
                    startActivity(intent);
                }
            }
        });
    }
}
