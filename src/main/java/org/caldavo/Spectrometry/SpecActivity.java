/*
 * Hosts the Qt application on Android and ties platform services to its lifecycle. Runtime
 * permissions are attached on create, the USB driver and BLE manager are attached in onStart and
 * detached in onStop, and permission answers are routed to the BLE manager or the share helper by
 * request code. A VIEW intent with data, at launch or later, is handed as a URI string to the
 * native OpenExperimentFile. Static helpers expose storage paths, sharing, the locale tag and a
 * stored flag; most go through the static instance set by the constructor and return an empty
 * string, false or nothing when it is missing.
 */
package org.caldavo.Spectrometry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.bluetooth.CaldavoBLEManager;
import org.caldavo.guilib.ZAndroidShareHelper;
import org.caldavo.usb.AndroidUsbDriver;
import org.qtproject.qt5.android.bindings.QtActivity;

public class SpecActivity extends QtActivity
{
    /**
     * Holds the most recently constructed activity; every static helper below that touches the
     * context or share helper reads it.
     */
    private static SpecActivity mInstance;
    private ZAndroidShareHelper mShareHelper;

    public SpecActivity()
    {
        // Because the instance is set in the constructor, the static helpers find it even before
        // onCreate has run.
        mInstance = this;
        mShareHelper = new ZAndroidShareHelper();

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runtime permissions exist from API 23 (M); below that they are granted at install, so
        // the manager is not attached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Request necessary permissions
            AndroidPermissionsManager.GetInstance().Attach(this);
        }

        // see if app was started to open a intent first
        Intent currentIntent = getIntent();
        // Returning here only skips file opening; the Qt startup in super.onCreate has already
        // run.
        if (currentIntent == null)
        {
            return;
        }

        // check if intent action is set
        String currentAction = currentIntent.getAction();
        if (currentAction == null)
        {
            return;
        }

        // if a file view request then open it
        if (Intent.ACTION_VIEW.equals(currentAction) && currentIntent.getData() != null)
        {
            // The data URI is passed as its full string form, for example a content: or file: URI,
            // not as a resolved path.
            OpenExperimentFile(currentIntent.getData().toString());
        }
    }
    public void onStart() {
        super.onStart();
        // Attached with the application context and undone in onStop, so USB and BLE handling is
        // active only while the activity is started.
        AndroidUsbDriver.getInstance().attach(getApplicationContext());
        CaldavoBLEManager.GetInstance().attach(getApplicationContext());
    }

    public void onStop() {
        super.onStop();
        AndroidUsbDriver.getInstance().detach();
        CaldavoBLEManager.GetInstance().detach();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Handles a VIEW intent delivered to the already running activity, with the same null and
        // action checks as onCreate.
        super.onNewIntent(newIntent);

        if (newIntent == null)
        {
            return;
        }

        String newAction = newIntent.getAction();
        if (newAction == null)
        {
            return;
        }

        if (Intent.ACTION_VIEW.equals(newAction) && newIntent.getData() != null)
        {
            OpenExperimentFile(newIntent.getData().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        // The grant result is computed once for the request, then dispatched by code; request
        // codes other than the two cases below are ignored.
        boolean PermissionGranted = AndroidPermissionsManager.GetInstance().checkRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // coarse location request
            case AndroidPermissionsManager.REQUEST_COARSE_LOCATION: {
                // The BLE manager is told of the answer either way; discovery is only started when
                // the permission was granted.
                CaldavoBLEManager.GetInstance().onRequestPermissionsResult(PermissionGranted);
                if(PermissionGranted){
                    Log.d("MGActivity", "User Granted LOCATION COARSE ACESS Permission in order to enable BLE discovery");
                    CaldavoBLEManager.GetInstance().StartDiscovery();
                }
                else{
                    Log.d("MGActivity", "User Denied LOCATION COARSE ACESS Permission: BLE Devices will not be visible");
                }
                break;
            }
            // external storage write request
            case AndroidPermissionsManager.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // The share helper receives the answer together with this activity.
                mInstance.mShareHelper.onRequestPermissionsResult(this, PermissionGranted  );
                break;
            }
        }
    }

    public static String GetExternalFilesDir()
    {
        // Each guard yields an empty string, so callers must treat an empty path as storage being
        // unavailable or not writable.
        if(mInstance == null) return new String();

        if(mInstance.getApplicationContext() == null) return new String();

        if(!mInstance.mShareHelper.IsExternalStorageWritable()) return new String();


        // Returns the root of this app's own directory on external storage.
        return mInstance.getApplicationContext().getExternalFilesDir(null).toString();
    }

    public static String GetExternalStoragePublicDirectory()
    {
        if(mInstance == null) return new String();

        if(mInstance.getApplicationContext() == null) return new String();

        if(!mInstance.mShareHelper.IsExternalStorageWritable()) return new String();


        // Returns the root of shared external storage rather than an app-specific directory.
        return Environment.getExternalStorageDirectory().toString();
    }

    public static String GetLanguageTag()
    {
        Locale defaultLocale = Locale.getDefault();

        // Gives a language tag such as "en-US" for the default locale.
        return defaultLocale.toLanguageTag();
    }



    public static String GetExternalStoragePublicDocumentDirectory()
    {
        if(mInstance == null) return new String();

        if(mInstance.getApplicationContext() == null) return new String();

        if(!mInstance.mShareHelper.IsExternalStorageWritable()) return new String();


        File ret_value = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        // mkdirs creates any missing parent directories; its result is not checked, so the path is
        // returned even if creation did not succeed.
        ret_value.mkdirs();
        return ret_value.toString();
    }


    public static String GetExternalStoragePublicImageDirectory()
    {
        if(mInstance == null) return new String();

        if(mInstance.getApplicationContext() == null) return new String();

        if(!mInstance.mShareHelper.IsExternalStorageWritable()) return new String();

        File ret_value = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        ret_value.mkdirs();
        return ret_value.toString();
    }


    public static void ShareSpectrometerFile(String filepath)
    {
        if(mInstance == null) return;
        if(mInstance.mShareHelper == null) return;

        // Every spectrometer file is shared under this one fixed MIME type.
        mInstance.mShareHelper.ShareGenericData(mInstance,
                filepath, "application/org.caldavo.Spectrometry");
    }


    public static void ShareImage(String filepath)
    {
        if(mInstance == null) return;
        if(mInstance.mShareHelper == null) return;

        mInstance.mShareHelper.ShareImage(mInstance, filepath);
    }


    public static boolean CanShare(String actionViewIntent)
    {
        if(mInstance == null) return false;
        if(mInstance.mShareHelper == null) return false;

        return mInstance.mShareHelper.CanShare(mInstance, actionViewIntent);
    }

    public static boolean IsSparkLXi()
    {
        // Reads the "SparkLXI" flag from the private "Settings" preferences, returning false when
        // the key has never been stored.
        SharedPreferences sharedPref = mInstance.getApplicationContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean("SparkLXI", false);
    }

    /**
     * Implemented in native code; called from both onCreate and onNewIntent.
     */
    private static native void OpenExperimentFile(String filepath);
}
