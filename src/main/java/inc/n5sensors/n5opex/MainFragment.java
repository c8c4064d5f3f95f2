/*
 * Lists nearby BLE devices and hands the picked address to N5BTService and DashboardActivity.
 * Scanning and LocationService start only once fine location permission is granted. The permission
 * is either already granted when onActivityCreated runs, or its result arrives later through
 * onRequestPermissionsResultFrag. That method is not a framework callback, so the host activity
 * has to call it. An address can also come in through intentHandle. If the fragment has no
 * activity yet, the address is held in mPendingAddress and connected in onActivityCreated. connect
 * and onDestroy both stop any running scan.
 */
package inc.n5sensors.n5opex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import inc.n5sensors.n5opex.bluetooth.N5BTService;
import inc.n5sensors.n5opex.location.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: asks for location permission, then starts LocationService and lists the BLE
 * devices found; picking one connects N5BTService to it and opens its dashboard.
 */
public class MainFragment extends Fragment {
    /**
     * Key shared by the N5BTService start intent and the dashboard intent; getIntentDataAddress
     * reads it back from either one.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "inc.n5sensors.n5opex.DEVICE_ADDRESS";
    /**
     * Matched in onRequestPermissionsResultFrag; results with any other request code are ignored.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Backing list of mAdapter, holding each device once in the order first seen; it is only
     * changed inside runOnUiThread.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> mAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only from the result of startLeScan, so it stays false if the scan failed to start; it
     * blocks a second start and lets stopScan skip when idle.
     */
    private boolean mScanning;
    // Address handed in by intentHandle before the fragment was attached
    private String mPendingAddress;

    /**
     * Scan results may be delivered off the main thread, so adding to the list is posted to the UI
     * thread, where the adapter reads it.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Activity activity = getActivity();
            // A result that arrives after the fragment is detached is dropped.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device advertises repeatedly, so the same device is reported many times;
                    // contains uses BluetoothDevice equality, so two reports of one device give
                    // one row.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Gives null both for a null intent and for one without the extra, so callers test a single
     * value.
     */
    public static String getIntentDataAddress(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ListView list = view.findViewById(R.id.device_list);
        // super.getView fills text1 from the item's toString(); those texts are then replaced with
        // the device name on text1 and the address on text2.
        mAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes mDevices directly because it is the adapter's own backing
                // list.
                connect(mDevices.get(position).getAddress());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If permission is already granted, location and scanning start now; otherwise the
        // request's result must come back through onRequestPermissionsResultFrag.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermitted();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        // Runs after the permission step, when getActivity() is non-null; connect stops the scan
        // that may have just started.
        if (mPendingAddress != null) {
            connect(mPendingAddress);
            mPendingAddress = null;
        }
    }

    public void onRequestPermissionsResultFrag(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, fine location, is checked, since it is first in the requested
        // array; an empty result array, as from a cancelled request, starts nothing.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationPermitted();
        }
    }

    /**
     * Intents without an address are ignored; with no activity attached the address waits for
     * onActivityCreated.
     */
    public void intentHandle(Intent intent) {
        String address = getIntentDataAddress(intent);
        if (address == null) {
            return;
        }
        if (getActivity() == null) {
            mPendingAddress = address;
        } else {
            connect(address);
        }
    }

    /**
     * Starts LocationService on each call; the scan starts only if a default adapter exists and no
     * scan is already running.
     */
    private void onLocationPermitted() {
        getActivity().startService(LocationService.newIntent(getActivity()));
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mScanning) {
            mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * mBluetoothAdapter is non-null whenever mScanning is true, because mScanning is only set from
     * startLeScan on a non-null adapter.
     */
    private void stopScan() {
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    /**
     * Stops the scan first; the service opens the link and the dashboard gets the same address
     * under the same extra key.
     */
    private void connect(String address) {
        stopScan();
        Intent service = new Intent(getActivity(), N5BTService.class).putExtra(EXTRA_DEVICE_ADDRESS, address);
        getActivity().startService(service);
        startActivity(DashboardActivity.newIntent(getActivity()).putExtra(EXTRA_DEVICE_ADDRESS, address));
    }

    @Override
    public void onDestroy() {
        // Stops the scan so the callback no longer runs for this fragment.
        stopScan();
        super.onDestroy();
    }
}
