/*
 * Part of the stand-in for the app's native Qt library (see NativeLibrary): receives
 * CaldavoBLEDevice's native callbacks.
 */
package nativelib;

import org.caldavo.bluetooth.CaldavoBLEDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CaldavoBLEDevice.class)
public class ShadowCaldavoBLEDevice
{
    @RealObject
    private CaldavoBLEDevice mDevice;

    @Implementation
    protected void onAddDevice(String data)
    {
        NativeLibrary.record("onAddDevice", data);
        NativeLibrary.addDevice(mDevice);
    }

    @Implementation
    protected void onDeviceError(int device, int error)
    {
        NativeLibrary.record("onDeviceError", device, error);
    }

    @Implementation
    protected void onDisconnectDevice(int device, int error)
    {
        NativeLibrary.record("onDisconnectDevice", device, error);
    }

    @Implementation
    protected void onRecvData(int device, int uuid, byte[] value)
    {
        NativeLibrary.record("onRecvData", device, uuid, value);
    }

    @Implementation
    protected void onUpdateRSSI(int device, int rssi, int txPower)
    {
        NativeLibrary.record("onUpdateRSSI", device, rssi, txPower);
    }

    @Implementation
    protected void onUpdateDeviceFlags(int device, boolean hasData, boolean isRecording, int hardwareType)
    {
        NativeLibrary.record("onUpdateDeviceFlags", device, hasData, isRecording, hardwareType);
    }
}
