/*
 * Keeps a table of attached USB devices from two vendor ids and gives callers device lookup,
 * vendor control requests and bulk transfers on them. After attach() registers a broadcast
 * receiver, each device scan (run from getDeviceList(), getDevices() or an attach/detach
 * broadcast) drops connections to departed devices and opens new ones. It asks the user for
 * permission one device at a time. The receiver finishes a granted request by opening and claiming
 * the device, or records a refusal so the device is not asked about again while it stays plugged
 * in. Transfer methods look up the open connection by the Android device id.
 */
package org.caldavo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class AndroidUsbDriver
{
    private static AndroidUsbDriver sInstance = null;
    private final static String TAG = AndroidUsbDriver.class.getSimpleName();

    // preference key set by SetLXiFlag()
    public static final String SPARK_LXI_BUNDLE_FLAG = "SparkLXI";

    public static final String SPARK_LXI_TIME_STAMP = "SparkLXiTimeStamp";

    // shared preferences file used by SetLXiFlag()
    public static final String SPARK_LXI_SETTINGS = "Settings";

    /**
     * The two vendor ids a scan accepts; the second also changes the bulk endpoint choice and the
     * read timeout.
     */
    private static final int USB_VENDOR_ID_CALDAVO = 0x0945;
    private static final int USB_VENDOR_ID_BROLIGHT = 0x8866;

    // vendor request types (vendor type, endpoint recipient)
    private static final int USB_REQUEST_TYPE_IN = 0xC2;
    /**
     * Same as the IN type without bit 7, the USB direction bit: 0xC2 = 0x42 | 0x80.
     */
    private static final int USB_REQUEST_TYPE_OUT = 0x42;

    /**
     * Created on the first call and shared afterwards; the private constructor stops other
     * instances.
     */
    public static AndroidUsbDriver getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new AndroidUsbDriver();
        }

        return sInstance;
    }

    private UsbManager mUsbManager;

    /**
     * Used both for the pending intent and the receiver's filter, so the user's answer to a
     * permission dialog comes back to mPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent mPermissionIntent;
    /**
     * Device whose permission dialog is open, or null; it blocks further requests and keeps that
     * device out of the new-device list until the receiver clears it.
     */
    private UsbDevice mConnectingDevice;
    /**
     * Set by OnForeground() and cleared at the end of each scan, so the probe runs on one scan
     * only.
     */
    private boolean mCheckValidity = false;
    /**
     * Non-null only between attach() and detach(); scans return at once while it is null.
     */
    private Context mContext = null;

    // devices the user declined, connected devices and their open connections, keyed by device id
    private ArrayList<Integer> mBlockedDevices;
    private SparseArray<UsbDevice> mConnectedDevices;
    private SparseArray<UsbDeviceConnection> mConnections;

    private AndroidUsbDriver()
    {
        mBlockedDevices = new ArrayList<Integer>();
        mConnectedDevices = new SparseArray<UsbDevice>();
        mConnections = new SparseArray<UsbDeviceConnection>();
    }

    // update mConnectedDevices/mBlockedDevices based on USB devices currently connected
    // Missing permissions are requested asynchronously.
    private synchronized void findConnectedDevices()
    {
        // must be in attached state
        if (mContext == null)
        {
            return;
        }

        // find all caldavo devices attached to the android
        ArrayList<UsbDevice> usbDevices = new ArrayList<UsbDevice>();
        ArrayList<Integer> usbDeviceIds = new ArrayList<Integer>();
        // Only devices with one of the two vendor ids are considered; all others are ignored.
        for (UsbDevice device : mUsbManager.getDeviceList().values())
        {
            int usbDeviceId = device.getDeviceId();

            if (device.getVendorId() == USB_VENDOR_ID_CALDAVO || device.getVendorId() == USB_VENDOR_ID_BROLIGHT)
            {
                // check device valid by probing already connected devices with a vendor request
                if (mCheckValidity)
                {
                    boolean invalid = false;
                    for (int i = 0; !invalid && i < mConnections.size(); i++)
                    {
                        // The probe only touches devices with product id 0x000f or 0x0010 that
                        // already have an open connection; it sends IN request 237 and treats a
                        // negative status as an invalid device.
                        if ((device.getProductId() == 0x000f || device.getProductId() == 0x0010) && usbDeviceId == mConnections.keyAt(i))
                        {
                            byte[] buffer = new byte[2];
                            int status = vendorRequest(mConnections.keyAt(i), true, 237, 0, 0, buffer);
                            if (status < 0)
                            {
                                invalid = true;
                            }
                            Log.w(TAG,"Check device validity for " + device + ", invalid=" + invalid);
                        }
                    }
                    if (invalid == true)
                    {
                        // Skipping here keeps the id out of usbDeviceIds, so the cleanup below
                        // closes and drops its connection as if it had been unplugged; a later
                        // scan without the check sees it as new again.
                        continue;
                    }
                }

                usbDeviceIds.add(usbDeviceId);

                // valid but new device
                if (!mBlockedDevices.contains(usbDeviceId) && mConnectedDevices.get(usbDeviceId) == null &&
                        !(mConnectingDevice != null && mConnectingDevice.getDeviceId() == usbDeviceId))
                {
                    // New means not refused, not already open and not waiting on a permission
                    // dialog.
                    usbDevices.add(device);
                }
            }
        }

        // remove any blocked devices that are no longer attached
        ArrayList<Integer> removedDevices = new ArrayList<Integer>();
        // A refusal is forgotten once the device no longer shows up in a scan, so it is asked
        // about again after it is unplugged and seen again.
        for (int blockedDeviceId : mBlockedDevices)
        {
            if (!usbDeviceIds.contains(blockedDeviceId))
            {
                removedDevices.add(blockedDeviceId);
            }
        }
        // Removal happens after the loop so the for-each over mBlockedDevices is not changed
        // mid-iteration; Integer.valueOf selects remove(Object) rather than remove(int index).
        for (int i : removedDevices)
        {
            mBlockedDevices.remove(Integer.valueOf(i));
        }
        removedDevices.clear();

        // close any connections to devices that are no longer attached
        for (int i = mConnections.size() - 1; i >= 0; i--)
        {
            int usbDeviceId = mConnections.keyAt(i);
            UsbDeviceConnection connection = mConnections.valueAt(i);
            if (!usbDeviceIds.contains(usbDeviceId))
            {
                connection.close();
                // Ids are collected and removed after the loop so the index-based walk over
                // mConnections stays valid.
                removedDevices.add(usbDeviceId);
            }
        }
        for (int i : removedDevices)
        {
            mConnectedDevices.remove(i);
            mConnections.remove(i);
        }

        // on to establishing connections...

        // handle new devices
        for (UsbDevice device : usbDevices)
        {
            // Only one permission request can be pending, so the loop stops at the first device
            // lacking permission; later new devices wait for a later scan, such as the next
            // getDeviceList() call or attach broadcast.
            if (!mUsbManager.hasPermission(device))
            {
                Log.w(TAG,"UsbDevice.openDevice() failed");
                requestDevicePermission(device);
                break;
            }
            else
            {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null)
                {
                    Log.w(TAG,"failed to open connection to device " + device);
                    continue;
                }
                // Interface 0 is claimed with force set to true, which detaches any kernel driver
                // bound to it; all transfers below use this interface.
                UsbInterface usbInterface = device.getInterface(0);
                if (!connection.claimInterface(usbInterface, true))
                {
                    // claim failed: close the connection and ask for permission again
                    connection.close();
                    Log.w(TAG,"UsbDeviceConnection.claimInterface() failed");
                    requestDevicePermission(device);
                    break;
                }

                // successfully opened connection to device
                mConnectedDevices.put(device.getDeviceId(), device);
                mConnections.put(device.getDeviceId(), connection);
            }
        }

        mCheckValidity = false;
    }

    /**
     * Only logs while another dialog is open, so a second device waits for a later scan.
     */
    private void requestDevicePermission(UsbDevice device)
    {
        // only one permission request may be pending at a time
        if (mConnectingDevice == null)
        {
            mConnectingDevice = device;
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
        else
        {
            Log.w(TAG,"permission request already in progress");
        }
    }

    private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Cleared first, for grants and refusals alike, so the next scan may request
                // permission for another device.
                mConnectingDevice = null;
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (usbDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        Log.i(TAG,"permission granted for device " + usbDevice);
                        // On a grant the device is opened and claimed here, with the same steps
                        // the scan performs, instead of waiting for the next scan.
                        UsbInterface usbInterface = usbDevice.getInterface(0);
                        UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                        if (connection == null)
                        {
                            Log.w(TAG, "failed to open connection to device " + usbDevice);
                        }
                        else if (!connection.claimInterface(usbInterface, true))
                        {
                            connection.close();
                            Log.w(TAG, "unable to claim interface for device " + usbDevice);
                        }
                        else
                        {
                            mConnectedDevices.put(usbDevice.getDeviceId(), usbDevice);
                            mConnections.put(usbDevice.getDeviceId(), connection);
                        }
                    }
                    else
                    {
                        // A refused device stays in mBlockedDevices, so scans skip it, until a
                        // scan finds it gone.
                        Log.w(TAG,"permission denied for device " + usbDevice);

                        // remember declined devices
                        mBlockedDevices.add(usbDevice.getDeviceId());
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null)
                {
                    // Attach and detach broadcasts both rerun the scan, which opens new devices or
                    // closes connections to removed ones.
                    findConnectedDevices();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null)
                {
                    findConnectedDevices();
                }
            }
            else
            {
                Log.i(TAG,"Android USB driver received unhandled intent" + action);
            }
        }
    };

    /**
     * Must run before any scan or transfer: it sets mUsbManager and mContext, which scans need,
     * and registers the receiver for permission results and attach/detach events.
     */
    public void attach( Context context )
    {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        mContext = context;

        // The intent carries only the action; UsbManager adds the device and grant extras that the
        // receiver reads.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mPermissionReceiver, filter);
    }

    /**
     * Needs a prior attach(): the receiver is unregistered through mContext before it is nulled,
     * after which scans return at once.
     */
    public void detach()
    {
        mUsbManager = null;
        mContext.unregisterReceiver(mPermissionReceiver);
        mContext = null;
    }

    /**
     * Stores true under SPARK_LXI_BUNDLE_FLAG in the private SPARK_LXI_SETTINGS preferences, using
     * commit() so the write finishes before returning; does nothing when detached.
     */
    public void SetLXiFlag()
    {
        if (mContext != null )
        {
            SharedPreferences prefs = mContext.getSharedPreferences(SPARK_LXI_SETTINGS, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(SPARK_LXI_BUNDLE_FLAG, true).commit();
        }
    }

    public void OnForeground()
    {
        // force a validity check on the next device scan
        mCheckValidity = true;
    }

    /**
     * Scans first, then returns the open devices' ids in SparseArray key order, which is
     * ascending; for example ids 1003 and 1002 yield {1002, 1003}.
     */
    public int[] getDeviceList()
    {
        findConnectedDevices();

        int[] deviceList;
        int n = mConnectedDevices.size();

        deviceList = new int[n];
        for (int i = 0; i < n; i++)
        {
            deviceList[i] = mConnectedDevices.keyAt(i);
        }

        return deviceList;
    }

    /**
     * Looks up only devices with an open connection, as filled in by a scan or by the receiver.
     */
    public String getDeviceName(int deviceId)
    {
        UsbDevice device = mConnectedDevices.get(deviceId);
        return device.getDeviceName();
    }

    public int getVendorId(int deviceId)
    {
        UsbDevice device = mConnectedDevices.get(deviceId);
        return device.getVendorId();
    }

    public int getProductId(int deviceId)
    {
        UsbDevice device = mConnectedDevices.get(deviceId);
        return device.getProductId();
    }

    public boolean connect(int deviceId)
    {
        // nothing to do: connections are opened in findConnectedDevices()
        return true;
    }

    public boolean disconnect(int deviceId)
    {
        // nothing to do: connections are closed in findConnectedDevices() once the device is gone
        return true;
    }

    /**
     * Both calls are no-ops, so reset leaves the connection untouched and reports success.
     */
    public boolean reset(int deviceId)
    {
        disconnect(deviceId);
        connect(deviceId);
        return true;
    }

    /**
     * Writes 12 bytes per device as three little-endian ints (id, vendor id, product id); two
     * devices fill 24 bytes and return 2. The caller's buffer must hold 12 bytes per device, or
     * putInt throws BufferOverflowException.
     */
    public int getDevices(byte[] buffer)
    {
        findConnectedDevices();

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int n = mConnectedDevices.size();
        for (int i = 0; i < n; i++)
        {
            // build device information for response

            UsbDevice device = mConnectedDevices.valueAt(i);

            bb.putInt(device.getDeviceId());
            bb.putInt(device.getVendorId());
            bb.putInt(device.getProductId());
        }

        return n;
    }

    public void destroy()
    {
    }

    /**
     * Sends a control transfer on the device's open connection with a 5000 ms timeout; returns -1
     * when the id has no connection.
     */
    public int vendorRequest(int deviceId,
                             boolean in,
                             int request,
                             int value,
                             int index,
                             byte[] buffer)
    {
        UsbDeviceConnection connection = mConnections.get(deviceId);
        if (connection == null)
        {
            return -1;
        }

        int requestType = in ? USB_REQUEST_TYPE_IN : USB_REQUEST_TYPE_OUT;
        int timeout = 5000;

        int len = connection.controlTransfer(requestType,
                request,
                value,
                index,
                buffer,
                buffer.length,
                timeout);

        if (!in)
        {
            // Example: an OUT transfer reporting 2 bytes sent returns 0, and a failure reporting
            // -1 stays -1; IN requests return the byte count read.
            len = Math.min(len, 0); // OUT requests report 0 on success, a negative value on failure
        }

        return len;
    }

    private int ts()
    {
        return (int) SystemClock.uptimeMillis() % 100000;
    }

    /**
     * Reads from interface 0: endpoint 0 with the caller's timeout, or endpoint 1 with a fixed
     * 1100 ms timeout for the second vendor id. Returns bulkTransfer's result, which is bytes read
     * or negative on failure, or -1 when the device has no connection.
     */
    public int bulkRead(int deviceId,
                        byte[] buffer,
                        int timeout)
    {
        UsbDevice device = mConnectedDevices.get(deviceId);
        UsbDeviceConnection connection = mConnections.get(deviceId);
        if (device == null || connection == null)
        {
            return -1;
        }

        int usbTimeout = timeout;
        if(device.getVendorId() == USB_VENDOR_ID_BROLIGHT)
            usbTimeout = 1100;

        int endpointIndex = 0;
        if(device.getVendorId() == USB_VENDOR_ID_BROLIGHT)
            endpointIndex = 1;

        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
        int len = connection.bulkTransfer(endpoint,
                buffer,
                buffer.length,
                usbTimeout);

        return len;
    }

    public int bulkWrite(int deviceId,
                         byte[] buffer,
                         int timeout)
    {
        UsbDevice device = mConnectedDevices.get(deviceId);
        UsbDeviceConnection connection = mConnections.get(deviceId);
        if (device == null || connection == null)
        {
            return -1;
        }

        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint endpoint;
        // With two or more endpoints, writes go to endpoint 1, or to endpoint 0 for the second
        // vendor id, the reverse of bulkRead; a single endpoint serves both directions, and no
        // endpoints gives -1.
        if (usbInterface.getEndpointCount() >= 2)
        {
            int endpointIndex = 1;
            if(device.getVendorId() == USB_VENDOR_ID_BROLIGHT)
                endpointIndex = 0;
            endpoint = usbInterface.getEndpoint(endpointIndex);
        }
        else if (usbInterface.getEndpointCount() == 1)
        {
            endpoint = usbInterface.getEndpoint(0);
        }
        else
        {
            return -1;
        }

        // Unlike bulkRead, the caller's timeout is used for every vendor id.
        int len = connection.bulkTransfer(endpoint,
                buffer,
                buffer.length,
                timeout);

        return len;
    }
}
