/*
 * Tests the scan path of CaldavoBLEManager through SpecActivity and supplies the helpers
 * CaldavoBLEDeviceTest uses: radioOn prepares permission and adapter, and advertisement builds a
 * raw advertising record. The test feeds three scan results and checks that only the device with a
 * CALDAVO service is announced, that a repeat sighting becomes an RSSI update, and that stopping
 * the activity unregisters the scan.
 */
package org.caldavo.bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import nativelib.NativeLibrary;
import org.caldavo.Spectrometry.SpecActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaldavoBLEManagerTest
{
    /**
     * Its top 16 bits are 0x4a5c, the prefix HasCaldavoService looks for.
     */
    static final UUID CALDAVO_SERVICE = UUID.fromString("4a5c0001-0001-0000-0000-00805f9b34fb");

    /** Grants coarse location and turns the adapter on; returns its LE scanner. */
    static BluetoothLeScanner radioOn()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter.getBluetoothLeScanner();
    }

    /** An advertisement of the device with the service, the name and the TX power level. */
    static ScanResult advertisement(BluetoothDevice device, UUID service, String name, int rssi, int txPower)
    {
        // Each advertising structure is a length byte counting the type byte plus payload, then
        // the type byte, then the payload; 128-bit UUIDs are stored low bytes first, hence
        // little-endian order with the least significant half written first.
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        // The length 17 is one type byte plus the 16 UUID bytes.
        record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // For the name "Spark" the length byte is 6.
        record.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        record.put((byte) 2).put((byte) 0x0a).put((byte) txPower);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }

    @Test
    public void scanAnnouncesCaldavoDevicesAndTheirRssi()
    {
        BluetoothLeScanner scanner = radioOn();
        ActivityController<SpecActivity> controller = Robolectric.buildActivity(SpecActivity.class).setup();
        // The permission was granted before setup, so the activity's start registered exactly one
        // scan.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        BluetoothDevice spectrometer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        int hash = spectrometer.hashCode();

        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, advertisement(spectrometer, CALDAVO_SERVICE, "Spark", -70, -8));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, advertisement(spectrometer, CALDAVO_SERVICE, "Spark", -50, -4));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES,
                advertisement(other, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), "Heart", -40, 0));
        // The first sighting is announced as onAddDevice with name, device hash and interface id
        // 1, and its RSSI of -70 is not sent as an update; the second gives onUpdateRSSI with -50
        // and TX power -4, and the other device, whose service 0000180d lacks the 0x4a5c prefix,
        // yields nothing.
        assertEquals(Arrays.asList("onAddDevice[NSpark;H" + hash + ";I1;]", "onUpdateRSSI[" + hash + ", -50, -4]"),
                NativeLibrary.calls());

        controller.stop();
        // Stopping the activity must leave no scan callback registered.
        assertEquals(Collections.emptySet(), shadowOf(scanner).getScanCallbacks());
    }
}
