package org.caldavo.android;

import android.os.Build;

public class AndroidVersionHelper
{
    // Marshmallow (API 23) brought runtime permissions and BluetoothDevice.TRANSPORT_LE
    public static boolean isApi23Available()
    {
        // True on API 23 and above, false on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
