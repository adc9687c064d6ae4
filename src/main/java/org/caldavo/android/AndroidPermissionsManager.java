package org.caldavo.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Asks for the app's runtime permissions; the answers come back through the activity's
 * onRequestPermissionsResult with the request codes below.
 */
public class AndroidPermissionsManager
{
    // coarse location, needed for BLE scanning
    public static final int REQUEST_COARSE_LOCATION = 3;
    // external storage write, needed for sharing
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 5;

    /**
     * One shared instance, created on the first GetInstance call and kept for the life of the
     * process.
     */
    private static AndroidPermissionsManager sInstance = null;

    public static AndroidPermissionsManager GetInstance()
    {
        if (sInstance == null)
        {
            sInstance = new AndroidPermissionsManager();
        }

        return sInstance;
    }

    /**
     * Asks for coarse location as soon as an activity attaches; the answer comes back with request
     * code 3.
     */
    public void Attach(Activity activity)
    {
        RequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_COARSE_LOCATION);
    }

    /**
     * Returns true when the permission is granted already; otherwise asks for it with the request
     * code and returns false.
     */
    public boolean RequestPermission(Activity activity, String permission, int requestCode)
    {
        // Returns false only in the case where it has just asked.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }

        // The request is asynchronous, so false means the user was asked, not that they refused.
        activity.requestPermissions(new String[] { permission }, requestCode);
        return false;
    }

    /**
     * True only when every permission asked is granted; a cancelled request gives an empty answer.
     */
    public boolean checkRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty array is how a cancelled request answers, so it counts as a refusal.
        if (grantResults == null || grantResults.length == 0)
        {
            return false;
        }

        // The request code and the permission names are not used; only the results decide.
        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }
}
