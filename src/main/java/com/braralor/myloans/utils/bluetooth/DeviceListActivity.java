package com.braralor.myloans.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.preferences.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices so the user can pick the receipt printer. Tapping a device
 * stores its address and name in PreferencesManager and finishes with RESULT_OK, putting the
 * address in {@link #EXTRA_DEVICE_ADDRESS} and the name in {@link #EXTRA_DEVICE_NAME}. With no
 * Bluetooth adapter, no paired device or no Bluetooth permission, a message is shown instead of
 * the list, and leaving the screen returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {

    private static final String TAG = "DeviceListActivity";

    /** Result extra: MAC address of the chosen device (String). */
    public static final String EXTRA_DEVICE_ADDRESS = "DeviceAddress";

    /** Result extra: name of the chosen device (String, may be empty). */
    public static final String EXTRA_DEVICE_NAME = "DeviceName";

    private final List<String> addresses = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.bt_activity_title);

        // Anything but a tap on a device (back, no devices) gives RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        TextView title = findViewById(R.id.bt_title);
        ListView list = findViewById(R.id.bt_device_list);

        int error = loadPairedDevices();
        if (error != 0) {
            title.setText(error);
            list.setVisibility(View.GONE);
            return;
        }

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            rows.add(names.get(i) + "\n" + addresses.get(i));
        }
        title.setText(R.string.bt_select_printer);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(position);
            }
        });
    }

    /**
     * Fills addresses and names with the bonded devices. Returns 0 when there is at least one,
     * otherwise the id of the message to show.
     */
    private int loadPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return R.string.bt_no_adapter;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            // Android 12+ without BLUETOOTH_CONNECT granted.
            Log.e(TAG, "No Bluetooth permission", e);
            return R.string.bt_no_permission;
        }
        if (bonded == null || bonded.isEmpty()) {
            return R.string.bt_no_paired_devices;
        }
        for (BluetoothDevice device : bonded) {
            String name = null;
            try {
                name = device.getName();
            } catch (SecurityException e) {
                Log.e(TAG, "No Bluetooth permission for the device name", e);
            }
            addresses.add(device.getAddress());
            names.add(name == null || name.trim().isEmpty()
                    ? getString(R.string.bt_unnamed_device) : name);
        }
        return 0;
    }

    private void selectDevice(int position) {
        String address = addresses.get(position);
        String name = names.get(position);

        PreferencesManager.getInstance().setPrinterDeviceAddress(address);
        PreferencesManager.getInstance().setPrinterDeviceName(name);

        Intent result = new Intent();
        result.putExtra(EXTRA_DEVICE_ADDRESS, address);
        result.putExtra(EXTRA_DEVICE_NAME, name);
        setResult(RESULT_OK, result);
        finish();
    }
}
