/*
 * Discovers CALDAVO spectrometers over BLE through one shared manager instance. attach takes the
 * context and adapter and starts scanning only when coarse location is already granted; otherwise
 * StartDiscovery has to be called after onRequestPermissionsResult records a grant. Each scan
 * result either refreshes the RSSI of a device already in the address map or, when the
 * advertisement lists a service UUID starting with 0x4a5c, creates the next device with a fresh
 * interface id. detach stops the scan, disconnects every known device and resets the map and the
 * id counter, so a later attach starts again from interface id 1.
 */
package org.caldavo.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

/**
 * Scans for CALDAVO BLE devices and creates a CaldavoBLEDevice for each new one, which tells the
 * native side about itself; later sightings update the device's RSSI.
 */
@SuppressLint("NewApi")
public class CaldavoBLEManager {

    private static final String TAG = "CaldavoBLEManager";
    private static CaldavoBLEManager sInstance = null;

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private boolean mPermissionGranted = false;
    // interface id for the next device found, counting from 1
    private int mNextInterfaceID = 1;
    // devices found so far, keyed by address
    private HashMap<String, CaldavoBLEDevice> mDevices = new HashMap<String, CaldavoBLEDevice>();

    public static CaldavoBLEManager GetInstance() {
        if (sInstance == null) {
            sInstance = new CaldavoBLEManager();
        }
        return sInstance;
    }

    public void attach(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null on a device without a Bluetooth service; the adapter
        // then stays null and GetScanner refuses every scan.
        mAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();

        mPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (mPermissionGranted) {
            StartDiscovery();
        }
    }

    public void detach() {
        BluetoothLeScanner scanner = GetScanner();
        if (scanner != null) {
            // This must be the same callback object that startScan received, which is why
            // mScanCallback is a single final field.
            scanner.stopScan(mScanCallback);
        }
        for (CaldavoBLEDevice device : mDevices.values()) {
            device.Disconnect();
        }
        mDevices.clear();
        // Resetting the counter means the first device found after the next attach gets interface
        // id 1 again.
        mNextInterfaceID = 1;
        // With mContext null, GetScanner returns null and any late scan result is dropped by the
        // guard in onScanResult.
        mContext = null;
        mAdapter = null;
    }

    public void onRequestPermissionsResult(boolean granted) {
        // Only records the answer; scanning begins only when StartDiscovery is called after a
        // grant.
        mPermissionGranted = granted;
    }

    public void StartDiscovery() {
        BluetoothLeScanner scanner = GetScanner();
        // Both conditions are checked on every call, so a call before attach, with Bluetooth off
        // or without the permission only logs and returns.
        if (scanner == null || !mPermissionGranted) {
            Log.w(TAG, "BLE discovery not started: not attached, adapter off or no permission");
            return;
        }
        Log.d(TAG, "Starting BLE discovery");
        scanner.startScan(mScanCallback);
    }

    // the LE scanner while attached with the adapter enabled, else null
    private BluetoothLeScanner GetScanner() {
        // isEnabled is checked first because getBluetoothLeScanner returns null while the adapter
        // is off.
        if (mContext == null || mAdapter == null || !mAdapter.isEnabled()) {
            return null;
        }
        return mAdapter.getBluetoothLeScanner();
    }

    private static boolean HasCaldavoService(ScanRecord record) {
        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if (serviceUuids == null) {
            return false;
        }
        for (ParcelUuid serviceUuid : serviceUuids) {
            // CALDAVO UUIDs start with 0x4a5c, as in CaldavoBLEDevice.GetUuidHash
            if ((serviceUuid.getUuid().getMostSignificantBits() >> 48) == 0x4a5c) {
                return true;
            }
        }
        return false;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (mContext == null || record == null) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            // Known addresses are looked up before the service check, so later advertisements
            // update the RSSI even if they no longer list the service.
            CaldavoBLEDevice knownDevice = mDevices.get(device.getAddress());
            if (knownDevice != null) {
                knownDevice.UpdateRSSI(result.getRssi(), record.getTxPowerLevel());
            } else if (HasCaldavoService(record)) {
                // mNextInterfaceID++ hands out the current id and then advances it: the first
                // device gets 1, the second 2. Devices without the service are never stored, so
                // each of their advertisements is checked again.
                mDevices.put(device.getAddress(),
                        new CaldavoBLEDevice(mContext, device, mNextInterfaceID++, mAdapter, record.getDeviceName()));
            }
        }
    };
}
