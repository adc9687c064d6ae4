/*
 * Stand-in for the app's native Qt library, which implements the Java side's `native` methods.
 * Robolectric routes those calls to the shadows beside this file (named in robolectric.properties);
 * each call is recorded here, in order, as "name[arguments]", and each CaldavoBLEDevice that
 * announces itself is kept, as the native library keeps the object that JNI hands it, to call it
 * later. A new application stands for a new process, so it starts an empty record.
 */
package nativelib;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.caldavo.bluetooth.CaldavoBLEDevice;
import org.robolectric.RuntimeEnvironment;

public final class NativeLibrary
{
    private static Application sApplication;
    private static final List<String> sCalls = new ArrayList<String>();
    private static final List<CaldavoBLEDevice> sDevices = new ArrayList<CaldavoBLEDevice>();

    private NativeLibrary()
    {
    }

    private static void forThisProcess()
    {
        if (sApplication != RuntimeEnvironment.getApplication())
        {
            sApplication = RuntimeEnvironment.getApplication();
            sCalls.clear();
            sDevices.clear();
        }
    }

    static synchronized void record(String method, Object... arguments)
    {
        forThisProcess();
        sCalls.add(method + Arrays.deepToString(arguments));
    }

    static synchronized void addDevice(CaldavoBLEDevice device)
    {
        forThisProcess();
        sDevices.add(device);
    }

    /** The calls received so far, oldest first. */
    public static synchronized List<String> calls()
    {
        forThisProcess();
        return new ArrayList<String>(sCalls);
    }

    /** The devices announced so far, oldest first. */
    public static synchronized List<CaldavoBLEDevice> devices()
    {
        forThisProcess();
        return new ArrayList<CaldavoBLEDevice>(sDevices);
    }
}
