/*
 * Drives CaldavoBLEDevice against a Robolectric GATT: each test sights a device through the
 * manager's registered scan callback, connects it from a worker thread while the main looper is
 * pumped, and then checks the device's return values and the calls recorded by NativeLibrary. The
 * first test covers connection state, error reporting and the difference between a requested and
 * an unrequested disconnect; the second covers notifications, writes, reads and rejected hashes.
 */
package org.caldavo.bluetooth;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativelib.NativeLibrary;
import org.caldavo.Spectrometry.SpecActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaldavoBLEDeviceTest
{
    // CALDAVO characteristics: data (hash 0x4a000103) and the spectrometer exchange write (0x4a000305)
    private static final UUID DATA = UUID.fromString("4a5c0001-0003-0000-0000-00805f9b34fb");
    private static final UUID EXCHANGE_WRITE = UUID.fromString("4a5c0003-0005-0000-0000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor, which EnableNotifications
     * writes to.
     */
    private static final UUID CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ActivityController<SpecActivity> mController;
    private ScanCallback mScan;

    @Before
    public void start()
    {
        // Permission and adapter must be ready before setup so that the activity's start begins
        // discovery and registers exactly one callback.
        BluetoothLeScanner scanner = CaldavoBLEManagerTest.radioOn();
        mController = Robolectric.buildActivity(SpecActivity.class).setup();
        mScan = shadowOf(scanner).getScanCallbacks().iterator().next();
    }

    @After
    public void stop()
    {
        mController.stop();
    }

    /** The radio device at the address, once a scan has found it and the native side was handed its CaldavoBLEDevice. */
    private BluetoothDevice sighted(String address)
    {
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The first sighting of an address creates the CaldavoBLEDevice; the tests rely on
        // NativeLibrary.devices keeping sighting order when they index it.
        mScan.onScanResult(CALLBACK_TYPE_ALL_MATCHES,
                CaldavoBLEManagerTest.advertisement(radio, CaldavoBLEManagerTest.CALDAVO_SERVICE, "Spark", -60, 0));
        return radio;
    }

    /** Connects from a worker thread, as the native side does, while the radio answers on the main thread. */
    private BluetoothGatt connect(CaldavoBLEDevice device, BluetoothDevice radio) throws Exception
    {
        // The result is read with a five-second timeout below, so a Connect that never returns
        // fails the test instead of hanging it.
        FutureTask<Boolean> connect = new FutureTask<Boolean>(device::Connect);
        new Thread(connect).start();
        long deadline = System.currentTimeMillis() + 5000;
        // Pumps the main looper until Connect has opened a GATT, for at most 5000 ms; if none
        // appears, get(0) below throws.
        while (shadowOf(radio).getBluetoothGatts().isEmpty() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        BluetoothGatt gatt = shadowOf(radio).getBluetoothGatts().get(0);

        // Services are registered before the connection change so that the service discovery
        // following the connection finds them.
        BluetoothGattService service = new BluetoothGattService(CaldavoBLEManagerTest.CALDAVO_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The data characteristic allows read, write and notify and carries the configuration
        // descriptor, so every operation in the tests has a target.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(EXCHANGE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(radio).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
        // Connect must report true within five seconds of the simulated connection.
        assertTrue(connect.get(5, TimeUnit.SECONDS));
        return gatt;
    }

    @Test
    public void linkConnectsAndReportsOnlyWhatTheDeviceDoes() throws Exception
    {
        BluetoothDevice radio = sighted("00:11:22:33:44:55");
        BluetoothDevice dropping = sighted("00:11:22:33:44:77");
        List<CaldavoBLEDevice> devices = NativeLibrary.devices();
        CaldavoBLEDevice device = devices.get(0);
        assertEquals(STATE_DISCONNECTED, device.GetConnectionState());

        BluetoothGatt gatt = connect(device, radio);
        assertTrue(device.IsConnected());
        assertEquals(STATE_CONNECTED, device.GetConnectionState());
        BluetoothGattCharacteristic data = gatt.getService(CaldavoBLEManagerTest.CALDAVO_SERVICE).getCharacteristic(DATA);
        // A failed write status reaches the native side as onDeviceError with the device hash and
        // the status.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_FAILURE);
        assertTrue(device.Disconnect());
        // Once Disconnect has been requested, notifications can no longer be enabled, even before
        // the disconnect answer arrives.
        assertFalse(device.EnableNotifications(CaldavoBLEDevice.GetUuidHash(DATA), true));
        shadowOf(radio).simulateGattConnectionChange(GATT_SUCCESS, STATE_DISCONNECTED);
        assertFalse(device.IsConnected());

        connect(devices.get(1), dropping);
        // This device goes down without a Disconnect call, and it alone is reported as
        // onDisconnectDevice.
        shadowOf(dropping).simulateGattConnectionChange(GATT_SUCCESS, STATE_DISCONNECTED);

        List<String> calls = NativeLibrary.calls();
        // subList(2, ...) skips the two onAddDevice calls from the sightings; the requested
        // disconnect of the first device adds no call.
        assertEquals(Arrays.asList("onDeviceError[" + radio.hashCode() + ", " + BluetoothGatt.GATT_FAILURE + "]",
                "onDisconnectDevice[" + dropping.hashCode() + ", 257]"), calls.subList(2, calls.size()));
    }

    @Test
    public void dataReachesTheDeviceAndTheNativeSide() throws Exception
    {
        BluetoothDevice radio = sighted("00:11:22:33:44:55");
        CaldavoBLEDevice device = NativeLibrary.devices().get(0);
        BluetoothGatt gatt = connect(device, radio);
        BluetoothGattCharacteristic data = gatt.getService(CaldavoBLEManagerTest.CALDAVO_SERVICE).getCharacteristic(DATA);
        int dataHash = CaldavoBLEDevice.GetUuidHash(DATA);
        int hash = radio.hashCode();

        assertTrue(device.EnableNotifications(dataHash, true));
        // Enabling notifications writes the standard enable value into the configuration
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(device.SendData(dataHash, new byte[] { 1, 2 }, true));
        assertArrayEquals(new byte[] { 1, 2 }, shadowOf(gatt).getLatestWrittenBytes());
        // SendData writes the bytes whichever value the last argument has.
        assertTrue(device.SendData(dataHash, new byte[] { 3 }, false));
        assertArrayEquals(new byte[] { 3 }, shadowOf(gatt).getLatestWrittenBytes());

        data.setValue(new byte[] { 7, 8 });
        // The read request returns true at once; the value [7, 8] then read reaches the native
        // side as onRecvData.
        assertTrue(device.RecvDataReq(dataHash, 0));
        data.setValue(new byte[] { 9 });
        // A notification carrying the new value [9] is forwarded the same way.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        device.UpdateDeviceFlags(true, false, 2);

        // 0x1234 matches no characteristic, so all three calls return false and add no native
        // call.
        assertFalse(device.SendData(0x1234, new byte[] { 1 }, true));
        assertFalse(device.RecvDataReq(0x1234, 0));
        assertFalse(device.EnableNotifications(0x1234, true));

        // a silent device: only the spectrometer exchange write does not wait for its answer
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        assertEquals(0x4a000305, CaldavoBLEDevice.GetUuidHash(EXCHANGE_WRITE));
        assertTrue(device.SendData(0x4a000305, new byte[] { 4 }, true));

        List<String> calls = NativeLibrary.calls();
        // subList(1, ...) skips the onAddDevice from the sighting; the writes and notification
        // setup add no native calls.
        assertEquals(Arrays.asList("onRecvData[" + hash + ", " + dataHash + ", [7, 8]]",
                "onRecvData[" + hash + ", " + dataHash + ", [9]]",
                "onUpdateDeviceFlags[" + hash + ", true, false, 2]"), calls.subList(1, calls.size()));
    }
}
