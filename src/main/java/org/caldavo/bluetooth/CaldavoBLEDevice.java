/*
 * Wraps one BLE peripheral for native code: the constructor announces it through onAddDevice, and
 * every later native callback identifies it by the device object's hashCode. Connecting, enabling
 * notifications, writes and reads are synchronized on the device and block on one of three
 * ZWaitSynchronizer objects until the matching GATT callback calls WaitFinished or a timeout
 * expires; the wait releases the monitor so the callbacks can get in. Service discovery fills a
 * map from a 32 bit hash made by GetUuidHash to characteristic, and each request looks its
 * characteristic up there. Values from reads and notifications go to onRecvData under the same
 * hash, and GATT errors and lost links go to onDeviceError and onDisconnectDevice.
 */
package org.caldavo.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.caldavo.android.AndroidVersionHelper;

@SuppressLint("NewApi")
public class CaldavoBLEDevice {

    private static final String TAG = "CaldavoBLEDevice";
    private static final String TAG_RSSI = "CaldavoBLERSSI";
    private final boolean logData = false;
    private final boolean logConnect = true;
    private final boolean logWaits = false;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private Context mContext;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private String mName;
    /**
     * Only reported to native code through onAddDevice.
     */
    private int mInterfaceID = 0;
    /**
     * Shared by SendData and RecvDataReq and finished by the read and write callbacks.
     */
    private ZWaitSynchronizer mSynchronizer = new ZWaitSynchronizer();
    /**
     * Finished by onServicesDiscovered whether discovery succeeded or failed.
     */
    private ZWaitSynchronizer mConnectSynchronize = new ZWaitSynchronizer();
    private ZWaitSynchronizer mDescriptorWriteSynchronize = new ZWaitSynchronizer();
    private boolean mHasLoggedData = false;
    /**
     * Keyed by GetUuidHash of each characteristic UUID; when two characteristics hash alike, the
     * one discovered later replaces the earlier.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> mCharacteristics = new HashMap<Integer, BluetoothGattCharacteristic>();
    /**
     * Set only after a successful discovery and cleared by Disconnect; Connect and IsConnected
     * both require it.
     */
    private boolean mServiceDiscoveryComplete = false;

    public CaldavoBLEDevice(Context context, BluetoothDevice device, Integer interfaceID, BluetoothAdapter adapter, String name) {
        mAdapter = adapter;
        mDevice = device;
        mName = name;
        mContext = context;
        mInterfaceID = interfaceID.intValue();

        Log.d(TAG, "Created Caldavo BLE Device " + mName + " Interface ID:" + Integer.toString(interfaceID));

        // Builds the announcement text, for example name "Spec", hash 12345 and interface 2 give
        // "NSpec;H12345;I2;".
        String data = new String();
        data = data + "N" + mName + ";";
        data = data + "H" + mDevice.hashCode() + ";";
        data = data + "I" + Integer.toString(mInterfaceID) + ";";
        onAddDevice(data);
    }

    public synchronized boolean Connect() {
        boolean ret_code = false;
        if (mDevice == null || mContext == null) {
            Log.w(TAG, "Attempt to connect with missing device or context");
            return false;
        }

        // connectGatt is posted to the main looper, so this thread only waits for its outcome.
        Handler mainHandler = new Handler(mContext.getMainLooper());

        // Marked pending before the post, so a discovery that finishes before the wait starts is
        // not lost.
        mConnectSynchronize.ExpectAction();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, mName + " calling connectGatt from UI thread");
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                // The overload with TRANSPORT_LE needs API 23 and forces an LE link; older
                // versions use the overload without a transport.
                if (AndroidVersionHelper.isApi23Available()) {
                    mGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                }
            }
        });

        // Waits up to 6000 ms for onServicesDiscovered, releasing the monitor meanwhile; if the
        // link never reaches discovery the result is false after the timeout.
        ret_code = mConnectSynchronize.WaitForAction("Connect to device", "read", 6000);
        // The stored name is replaced by the name the device reports once the wait is over.
        mName = mDevice.getName();

        Log.d(TAG, mName + " Connect initiated");
        if (mServiceDiscoveryComplete == false) {
            Log.d(TAG, "service discovery failed");
        }
        // A discovery error still ends the wait, but leaves the flag false, so only a successful
        // discovery in time returns true.
        return ret_code && mServiceDiscoveryComplete;
    }

    public synchronized boolean Disconnect() {
        if (mDevice == null || mContext == null) {
            Log.w(TAG, "Attempt to disconnect with missing device or context");
            return false;
        }
        if (mGatt != null) {

            // DISCONNECTING lets onConnectionStateChange tell a requested disconnect from a lost
            // link, so onDisconnectDevice is not raised for it.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            mGatt.disconnect();
            // The field is cleared at once; the callback closes the gatt object it receives when
            // the link reports DISCONNECTED.
            mGatt = null;
            mServiceDiscoveryComplete = false;
        }

        Log.d(TAG, mDevice.getName() + " Disconnect initiated");
        return true;
    }


    public boolean IsConnected() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED && mServiceDiscoveryComplete == true;
    }

    public BluetoothDevice GetDevice() {
        return mDevice;
    }

    public String GetDeviceAddress() {
        if (mDevice == null) {
            Log.w(TAG, "Attempt to get device address with no device!");
            return "";
        }

        return mDevice.getAddress();
    }

    public String GetDeviceName() {
        if (mDevice == null) {
            Log.w(TAG, "Attempt to get device name with no device!");
            return "";
        }

        // After Connect this is the name the device reports, not necessarily the one passed to the
        // constructor.
        return mName;
    }

    public int GetConnectionState() {
        return mConnectionState;
    }

    public void UpdateRSSI(int rssi, int txPower) {
        if (mDevice == null || mContext == null) {
            Log.w(TAG_RSSI, "Attempt to Update RSSI with missing device or context");
            return;
        }
        // The device hashCode is the id native code got in the "H" field of onAddDevice.
        onUpdateRSSI(mDevice.hashCode(), rssi, txPower);
    }

    public void UpdateDeviceFlags(boolean hasData, boolean isRecording, int hardwareType) {
        if (mDevice == null || mContext == null) {
            Log.w(TAG, "Attempt to Update DeviceFlags with missing device or context");
            return;
        }
        onUpdateDeviceFlags(mDevice.hashCode(), hasData, isRecording, hardwareType);
    }

    private BluetoothGattCharacteristic FindCharacteristic(int uuid) {
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);

        if (characteristic == null) {
            String hashStr = Integer.toHexString(uuid);
            Log.w(TAG, "Failed to find characteristic: " + hashStr);
            return null;
        }
        return characteristic;
    }

    public synchronized boolean EnableNotifications(int uuid, boolean enable) {

        boolean ret_code = false;
        BluetoothGattCharacteristic characteristic = FindCharacteristic(uuid);
        if (characteristic != null && mGatt != null) {
            // This only enables local delivery of changes; the peripheral starts sending once the
            // descriptor below is written.
            ret_code = mGatt.setCharacteristicNotification(characteristic, enable);
            Log.w(TAG, "Enable BLE characteristic notifications finished " + ret_code + ", uuid: " + uuid + ", enable: " + enable);
            // client characteristic configuration descriptor
            UUID charUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(charUuid);
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Marked pending before the write; the result of setCharacteristicNotification is
            // replaced by whether onDescriptorWrite arrives within 2000 ms.
            mDescriptorWriteSynchronize.ExpectAction();
            mGatt.writeDescriptor(descriptor);
            ret_code = mDescriptorWriteSynchronize.WaitForAction("WriteDescriptor", "writeDescriptor", 2000);
        } else {
            Log.w(TAG, "Enable Notifications failed to find characteristic or connection! " + uuid + ", enable: " + enable);
            ret_code = false;
        }
        return ret_code;
    }

    public synchronized boolean SendData(int uuid, byte[] data, boolean deferred) {
        boolean ret_code = false;
        BluetoothGattCharacteristic characteristic = FindCharacteristic(uuid);
        if (characteristic != null && mGatt != null) {
            // Deferred writes use the default type, which expects a response, and wait longer;
            // other writes go without response.
            int writeType = deferred ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            characteristic.setWriteType(writeType);
            characteristic.setValue(data);
            mSynchronizer.ExpectAction();
            ret_code = mGatt.writeCharacteristic(characteristic);

            // Decodes the CALDAVO hash built by GetUuidHash: top byte 0x4a marks CALDAVO, next byte up
            // the exchange number, low byte the characteristic. For example 0x4a000305 is exchange
            // 3, code 5, a spectrometer write.
            int serviceTypeUuid = uuid >> 24;
            int writeTypeCode = uuid & 0xff;
            int exchange = (uuid >> 8) & 0xff;
            // Exchange must be 1 to 9, so 0x4a000a05 (exchange 10) or 0x4a000306 (code 6) still
            // waits normally.
            boolean toSpectrometer = serviceTypeUuid == 0x4a && writeTypeCode == 5 && (exchange > 0 && exchange < 10);

            // A write the stack refuses returns false at once without waiting.
            if (ret_code == true) {
                // writes to the spectrometer exchange characteristics do not wait for the write response
                ret_code = mSynchronizer.WaitForAction("SendData", "write", toSpectrometer ? 0 : (deferred ? 3000 : 2000));
            }
        }
        return ret_code;
    }

    public synchronized boolean RecvDataReq(int uuid, int hasLoggedData) {
        boolean ret_code = false;
        BluetoothGattCharacteristic characteristic = FindCharacteristic(uuid);
        if (characteristic != null && mGatt != null) {
            mSynchronizer.ExpectAction();
            // The value itself reaches native code through onRecvData in the read callback; this
            // method only reports whether that callback came.
            ret_code = mGatt.readCharacteristic(characteristic);
            if (ret_code == true) {
                // True when the read callback arrived within 3000 ms, whatever its status.
                ret_code = mSynchronizer.WaitForAction("RecvDataReq", "read", 3000);
            }
        }
        return ret_code;
    }

    public void SetHasLoggedData(boolean hasLoggedData) {
        mHasLoggedData = hasLoggedData;
    }

    public boolean GetHasLoggedData() {
        return mHasLoggedData;
    }

    public boolean SetDeferredRecvData(boolean CallOnUISide) {
        return true;
    }

    // CALDAVO uuids map to a short id, standard base uuids to their 16 bit id, others to the inverted sum of their words
    public static int GetUuidHash(UUID uuid)
    {
        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();

        int hash = 0;
        // CALDAVO UUIDs start with 0x4a5c in their top 16 bits. Bits 32 to 39 become the hash byte 8
        // to 15 and bits 16 to 23 the low byte, tagged with 0x4a000000.
        if ((high >> 48) == 0x4a5c) {
            // For a high word 0x4a5c000300050000, major is 0x0300 and minor 0x05, giving
            // 0x4a000305.
            int major = (int) ((high >> 24) & 0xff00);
            int minor = (int) ((high >> 16) & 0xff);
            hash = major | minor;
            hash |= 0x4a000000;
        } else {
            // The UUID is laid out as its 16 bytes in big-endian order.
            byte buffer[] = new byte[16];  // these should be no more than 16 bytes
            ByteBuffer bb = ByteBuffer.wrap(buffer);

            bb.putLong(high);
            bb.putLong(low);
            // Each 32 bit word is assembled with its first byte lowest, the reverse of the buffer
            // order.
            int uuid0123 = (bb.get(0) & 0xff) | ((bb.get(1) << 8) & 0xff00) |
                    ((bb.get(2) << 16) & 0xff0000) | ((bb.get(3) << 24) & 0xff000000);
            int uuid0407 = (bb.get(4) & 0xff) | ((bb.get(5) << 8) & 0xff00) |
                    ((bb.get(6) << 16) & 0xff0000) | ((bb.get(7) << 24) & 0xff000000);
            int uuid0811 = (bb.get(8) & 0xff) | ((bb.get(9) << 8) & 0xff00) |
                    ((bb.get(10) << 16) & 0xff0000) | ((bb.get(11) << 24) & 0xff000000);
            int uuid1215 = (bb.get(12) & 0xff) | ((bb.get(13) << 8) & 0xff00) |
                    ((bb.get(14) << 16) & 0xff0000) | ((bb.get(15) << 24) & 0xff000000);
            if (uuid1215 == 0xFB349B5F) {
                // Byte 2 becomes the low byte and byte 3 the high byte, so a UUID starting
                // 0000180d hashes to 0x0d18.
                hash = (uuid0123 >> 16) & 0xFFFF;
            } else {
                // The sum wraps around in 32 bit arithmetic before being inverted.
                hash = ~(uuid0123 + uuid0407 + uuid0811 + uuid1215);
            }
        }

        return hash;
    }

    public static String GetUuidHashStr(UUID uuid)
    {
        // Hex without leading zeros, so 0x0d18 gives "d18".
        return Integer.toHexString(GetUuidHash(uuid));
    }

    /**
     * Native callbacks; each int device argument below is mDevice.hashCode().
     */
    public native void onAddDevice(String data);

    public native void onDeviceError(int device, int error);

    public native void onDisconnectDevice(int device, int error);

    public native void onRecvData(int device, int uuid, byte[] value);

    public native void onUpdateRSSI(int device, int rssi, int txPower);

    public native void onUpdateDeviceFlags(int device, boolean hasData, boolean isRecording, int hardwareType);


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "onDescriptorWrite " + status);
            // Finishes the wait whatever the status, so EnableNotifications succeeds on any answer
            // in time.
            mDescriptorWriteSynchronize.WaitFinished();
        }

        private void onGattError(int error) {
            Log.w(TAG, "OnGattError " + error);

            // Errors reach native code only while connected or disconnecting; those during
            // connecting are logged only.
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED || mConnectionState == BluetoothProfile.STATE_DISCONNECTING) {
                onDeviceError(mDevice.hashCode(), error);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int previousState = mConnectionState;
            // The new state is stored first, so onGattError in the branches below sees it, not the
            // previous one.
            mConnectionState = newState;

            Log.i(TAG, "onConnectionStateChange with status " + status + " new State " + newState);


            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, mName + " Connected to GATT server.");
                Log.i(TAG, mName + " Attempting to start service discovery:");

                if (!gatt.discoverServices()) {
                    // The same code is reported for failed discovery and for power off disconnects.
                    onGattError(BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Each DISCONNECTED closes the gatt object passed in, whoever started the
                // disconnect.
                gatt.close();
                // Only a disconnect that Disconnect started is treated as expected; any other drop
                // is reported.
                if (previousState == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.i(TAG, mName + " Disconnected through User Interface.");
                } else {
                    Log.w(TAG, mName + " Disconnected via powering device Off");
                    onDisconnectDevice(mDevice.hashCode(), BluetoothGatt.GATT_FAILURE);
                }
            } else {
                Log.i(TAG, mName + " GATT server connection state changed to " + newState);
                // For other states only a failing status is passed on, and onGattError forwards it
                // only when the new state is DISCONNECTING.
                if(status != BluetoothGatt.GATT_SUCCESS){
                    onGattError(status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // An error here still reaches the WaitFinished below, ending the Connect wait with the
            // completion flag false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, mName + " onServicesDiscovered received error status: " + status);
                onGattError(status);
            } else {
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        mCharacteristics.put(CaldavoBLEDevice.GetUuidHash(characteristic.getUuid()), characteristic);
                    }
                }
                mServiceDiscoveryComplete = true;
                Log.i(TAG, "GATT Service discovery complete");
            }
            // Called on both paths, so Connect never needs its full timeout once discovery reports
            // back.
            mConnectSynchronize.WaitFinished();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The waiter is woken before the value is forwarded, so the RecvDataReq caller can
            // return before onRecvData runs.
            mSynchronizer.WaitFinished();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onRecvData(mDevice.hashCode(), CaldavoBLEDevice.GetUuidHash(characteristic.getUuid()), characteristic.getValue());
            } else {
                Log.w(TAG, "onCharacteristic read received error status: " + status);
                onGattError(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are forwarded directly; no synchronizer waits for them.
            onRecvData(mDevice.hashCode(), CaldavoBLEDevice.GetUuidHash(characteristic.getUuid()), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed status is reported, but the waiter is still woken, so SendData returns true
            // for a write answered with an error.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onCharacteristicWrite received error status: " + status);
                onGattError(status);
            }

            mSynchronizer.WaitFinished();
        }
    };

    /**
     * All three synchronizers wait on the device itself; the synchronized methods lock the same
     * object, so waits release it for the GATT callbacks.
     */
    private class ZWaitSynchronizer {

        /**
         * True from ExpectAction until WaitFinished.
         */
        private boolean mWaiting = false;
        private String mWaitString;
        private long mWaitStartTimestamp = 0;

        // Marks the answer as pending before the request goes out, so an early answer is kept.
        public void ExpectAction() {
            mWaiting = true;
        }

        /**
         * Callers must already hold the device's monitor, as the synchronized device methods do, or
         * wait throws. A result of false means timeout or interruption.
         */
        public boolean WaitForAction(String caller, String action, int timeout) {
            mWaitString = caller + " waiting for " + action + " timeout " + Integer.toString(timeout);

            // A negative timeout becomes 100 ms; zero returns true at once without waiting and
            // leaves the flag set until the callback clears it.
            if (timeout < 0) {
                Log.w(TAG, "Invalid timeout in WaitForAction, using 100ms");
                timeout = 100;
            } else if (timeout == 0) {
                return true;
            }

            try {
                // no wait when the answer has already come; the monitor is shared, so a wake for
                // another synchronizer waits again for the time left
                long deadline = System.currentTimeMillis() + timeout;
                // wait can wake because another synchronizer notified or spuriously, so the flag
                // is rechecked and the remaining time recomputed.
                for (long left = timeout; mWaiting && left > 0; left = deadline - System.currentTimeMillis()) {
                    CaldavoBLEDevice.this.wait(left);
                }
            } catch (InterruptedException e) {
                // An interruption ends the wait; the result then depends only on whether the
                // answer already came.
                Log.w(TAG, caller + "Wait for " + action + ": Unexpected Interruption");
            }

            if (mWaiting) {
                Log.w(TAG, "**** ERROR: " + mWaitString + " WAIT TIMEOUT  ****");
            }
            return !mWaiting;
        }

        public void WaitFinished() {
            // GATT callbacks do not hold the device monitor, so it is taken here; notifyAll wakes
            // every waiter on the device and each rechecks its own flag.
            synchronized (CaldavoBLEDevice.this) {
                mWaiting = false;
                CaldavoBLEDevice.this.notifyAll();
            }
        }
    }
}
