/*
 * Exercises the AndroidUsbDriver singleton under Robolectric, with three shadows standing in for
 * the USB host. UsbHost records permission requests and can refuse to open one named device,
 * UsbHostDevice derives device ids from device paths, and UsbHostConnection answers transfers and
 * remembers the last bulk endpoint. The shadows' static state is shared by every test, so start
 * resets it, and stop unplugs every device so the long-lived driver forgets them. Each test builds
 * devices with device(), registers them with the shadow UsbManager as permitted or not, then
 * checks the driver's ids, records, permission requests and endpoint choice.
 */
package org.caldavo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.caldavo.Spectrometry.SpecActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidUsbDriverTest.UsbHost.class, AndroidUsbDriverTest.UsbHostDevice.class,
        AndroidUsbDriverTest.UsbHostConnection.class })
public class AndroidUsbDriverTest
{
    // Vendor ids the tests expect the driver to list; devices of any other vendor, such as 0x1234,
    // are expected to be left out.
    private static final int CALDAVO = 0x0945;
    private static final int BROLIGHT = 0x8866;

    /** The USB host's permission dialog: records each request, answered by {@link #answer}; sUnopenable names a device that won't open. */
    @Implements(UsbManager.class)
    public static class UsbHost extends ShadowUsbManager
    {
        /**
         * Every device passed to requestPermission, oldest first; answer replies to the last one,
         * and tests count the entries to see how often the driver asked.
         */
        static final List<UsbDevice> sAsked = new ArrayList<UsbDevice>();
        /**
         * Reply intent of the latest request, which answer sends back with the user's choice.
         */
        static PendingIntent sReply;
        /**
         * Path of a device whose openDevice gives null; while it is null, the comparison below
         * matches no name, so every device opens.
         */
        static String sUnopenable;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device)
        {
            return device.getDeviceName().equals(sUnopenable) ? null : super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent reply)
        {
            // super is not called, so no grant happens here; a device's permission changes only
            // through addOrUpdateUsbDevice, as answer does.
            sAsked.add(device);
            sReply = reply;
        }
    }

    /** The USB host's device ids: bus * 1000 + device number, from the name /dev/bus/usb/BBB/DDD. */
    @Implements(UsbDevice.class)
    public static class UsbHostDevice
    {
        @Implementation
        protected static int native_get_device_id(String name)
        {
            // For "/dev/bus/usb/001/003", split gives "", "dev", "bus", "usb", "001", "003", so
            // parts[4] is 1 and parts[5] is 3, giving 1 * 1000 + 3 = 1003.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** A device that answers transfers in full, or control requests with -1 while sFailing; notes the bulk endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbHostConnection extends ShadowUsbDeviceConnection
    {
        /**
         * Lets foregroundProbeDropsADeviceThatFailsIt make control requests fail after the device
         * is already listed; bulk transfers are not affected.
         */
        static boolean sFailing;
        static UsbEndpoint sBulkEndpoint;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
        {
            // Echoing the length means a control request with a 2-byte buffer returns 2, as
            // plugInAsksAndPullOutCloses expects.
            return sFailing ? -1 : length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
        {
            // Kept so a test can tell which endpoint the driver picked for a read or a write.
            sBulkEndpoint = endpoint;
            return length;
        }
    }

    private ActivityController<SpecActivity> mController;
    private UsbManager mUsbManager;
    // One instance serves every test, so its devices carry over unless stop removes them.
    private AndroidUsbDriver mDriver = AndroidUsbDriver.getInstance();

    @Before
    public void start()
    {
        UsbHost.sAsked.clear();
        UsbHost.sUnopenable = null;
        UsbHostConnection.sFailing = false;
        // Each test gets a freshly built and set-up activity, which stop tears down.
        mController = Robolectric.buildActivity(SpecActivity.class).setup();
        mUsbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    @After
    public void stop()
    {
        // the driver outlives the test: pulled out, its devices leave no connection or block behind
        for (UsbDevice device : new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values()))
        {
            shadowOf(mUsbManager).removeUsbDevice(device);
        }
        mDriver.getDeviceList();
        mController.stop();
    }

    private static UsbDevice device(int number, int vendor, int product, int endpoints)
    {
        UsbEndpoint[] endpointList = new UsbEndpoint[endpoints];
        for (int i = 0; i < endpoints; i++)
        {
            // Endpoint i gets address 0x81 + i, so index 0 is 0x81 and index 1 is 0x82; type 2 is
            // a bulk endpoint with 64-byte packets.
            endpointList[i] = new UsbEndpoint(0x81 + i, 2, 64, 0);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 0xff, 0, 0);
        usbInterface.setEndpoints(endpointList);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        // Number 1 gives "/dev/bus/usb/001/001", which UsbHostDevice turns into id 1001.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendor, product, 0xff, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[] { configuration }, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "serial";
                    }
                });
    }

    private void broadcast(Intent intent)
    {
        // Idling the main looper runs the receivers before the test checks their effect.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the user's answer to the last permission request, sent back as the USB host does
    private void answer(boolean granted) throws Exception
    {
        // Throws if nothing has been asked yet, so answer must follow a permission request.
        UsbDevice device = UsbHost.sAsked.get(UsbHost.sAsked.size() - 1);
        // The grant is stored before the reply goes out, so the host's permission already matches
        // the reply's extra when the driver receives it.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device, granted);
        UsbHost.sReply.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCaldavoAndBrolightDevicesOnly()
    {
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(1, CALDAVO, 0x0010, 2), true);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(2, 0x1234, 0x0001, 2), true);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(3, BROLIGHT, 0x0003, 2), true);
        // permitted, but it won't open: left out
        UsbHost.sUnopenable = "/dev/bus/usb/001/004";
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(4, CALDAVO, 0x0010, 2), true);

        // Device 2 has a foreign vendor and device 4 will not open, leaving 1001 and 1003 in
        // plug-in order.
        assertArrayEquals(new int[] { 1001, 1003 }, mDriver.getDeviceList());
        // 24 bytes hold two records of three little-endian ints each: id, vendor, product.
        byte[] records = new byte[24];
        assertEquals(2, mDriver.getDevices(records));
        ByteBuffer expected = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        expected.putInt(1001).putInt(CALDAVO).putInt(0x0010).putInt(1003).putInt(BROLIGHT).putInt(0x0003);
        assertArrayEquals(expected.array(), records);
    }

    @Test
    public void permissionIsAskedOnceThenGrantedOrDenied() throws Exception
    {
        UsbDevice first = device(1, CALDAVO, 0x0010, 2);
        UsbDevice second = device(2, CALDAVO, 0x0010, 2);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(first, false);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(second, false);

        // Neither device is permitted yet, so nothing is listed; the second call must not raise a
        // second request while the first is pending.
        assertEquals(0, mDriver.getDeviceList().length);
        assertEquals(0, mDriver.getDeviceList().length);
        assertEquals(1, UsbHost.sAsked.size());
        answer(true);
        // Once granted, the first device is listed, and that same call asks for the second device,
        // which brings the count to 2.
        assertArrayEquals(new int[] { UsbHost.sAsked.get(0).getDeviceId() }, mDriver.getDeviceList());

        assertEquals(2, UsbHost.sAsked.size());
        answer(false);
        // A declined device stays unlisted and is not asked for again while it remains plugged in.
        mDriver.getDeviceList();
        assertEquals(2, UsbHost.sAsked.size());

        // pulled out and plugged in again, the declined device is asked for anew
        UsbDevice declined = UsbHost.sAsked.get(1);
        shadowOf(mUsbManager).removeUsbDevice(declined);
        // This listing lets the driver notice the removal before the device returns.
        mDriver.getDeviceList();
        shadowOf(mUsbManager).addOrUpdateUsbDevice(declined, false);
        mDriver.getDeviceList();
        assertEquals(3, UsbHost.sAsked.size());
        answer(false);
    }

    @Test
    public void plugInAsksAndPullOutCloses() throws Exception
    {
        UsbDevice connected = device(1, CALDAVO, 0x0010, 2);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(connected, true);
        mDriver.getDeviceList();
        // 2 is the buffer length echoed by UsbHostConnection.controlTransfer.
        assertEquals(2, mDriver.vendorRequest(1001, true, 1, 0, 0, new byte[2]));

        shadowOf(mUsbManager).removeUsbDevice(connected);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, connected));
        // After the detach broadcast, the driver no longer knows id 1001 and answers -1.
        assertEquals(-1, mDriver.vendorRequest(1001, true, 1, 0, 0, new byte[2]));

        UsbDevice plugged = device(2, BROLIGHT, 0x0003, 2);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(plugged, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        // The attach broadcast alone makes the driver ask for permission, with no call to
        // getDeviceList.
        assertEquals(Collections.singletonList(plugged), UsbHost.sAsked);
        // Settles the pending request before the test ends.
        answer(false);
    }

    @Test
    public void transfersUseTheVendorsEndpoints()
    {
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(1, CALDAVO, 0x0010, 2), true);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(2, BROLIGHT, 0x0003, 2), true);
        // Device 3 has one endpoint and device 4 none, to check how the driver picks endpoints
        // when there are fewer than two.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(3, CALDAVO, 0x0001, 1), true);
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(4, CALDAVO, 0x0001, 0), true);
        mDriver.getDeviceList();

        assertEquals(2, mDriver.vendorRequest(1001, true, 1, 0, 0, new byte[2]));
        assertEquals(0, mDriver.vendorRequest(1001, false, 1, 0, 0, new byte[2]));
        // An unknown id gives -1.
        assertEquals(-1, mDriver.vendorRequest(9999, true, 1, 0, 0, new byte[2]));

        // endpoint addresses: 0x81 for index 0, 0x82 for index 1
        assertEquals(4, mDriver.bulkRead(1001, new byte[4], 100));
        assertEquals(0x81, UsbHostConnection.sBulkEndpoint.getAddress());
        assertEquals(4, mDriver.bulkWrite(1001, new byte[4], 100));
        assertEquals(0x82, UsbHostConnection.sBulkEndpoint.getAddress());
        // The Brolight device reverses the Caldavo order: it reads on 0x82 and writes on 0x81.
        mDriver.bulkRead(1002, new byte[4], 100);
        assertEquals(0x82, UsbHostConnection.sBulkEndpoint.getAddress());
        mDriver.bulkWrite(1002, new byte[4], 100);
        assertEquals(0x81, UsbHostConnection.sBulkEndpoint.getAddress());
        // With a single endpoint, writes go to index 0 (0x81).
        mDriver.bulkWrite(1003, new byte[4], 100);
        assertEquals(0x81, UsbHostConnection.sBulkEndpoint.getAddress());
        // A device without endpoints refuses bulk transfers with -1.
        assertEquals(-1, mDriver.bulkWrite(1004, new byte[4], 100));
        assertEquals(-1, mDriver.bulkRead(9999, new byte[4], 100));
    }

    @Test
    public void foregroundProbeDropsADeviceThatFailsIt()
    {
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device(1, CALDAVO, 0x0010, 2), true);
        mDriver.getDeviceList();
        UsbHostConnection.sFailing = true;
        // Failing control requests alone do not remove a listed device from the list.
        assertArrayEquals(new int[] { 1001 }, mDriver.getDeviceList());

        // The foreground probe sends a control request, which now fails, so the device is dropped.
        mDriver.OnForeground();
        assertArrayEquals(new int[0], mDriver.getDeviceList());
    }

    @Test
    public void lxiFlagMarksTheSparkLXi()
    {
        // The flag starts unset and is raised only by SetLXiFlag.
        assertFalse(SpecActivity.IsSparkLXi());
        mDriver.SetLXiFlag();
        assertTrue(SpecActivity.IsSparkLXi());
    }
}
