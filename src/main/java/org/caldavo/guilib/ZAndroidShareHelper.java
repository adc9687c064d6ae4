/*
 * Shares a file by path through the system chooser once the storage write permission is held.
 * ShareGenericData asks AndroidPermissionsManager for the permission; when it is already granted
 * the share happens at once, otherwise the path and type wait in fields until the activity passes
 * the permission answer to onRequestPermissionsResult, which carries the share out or drops it.
 */
package org.caldavo.guilib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import org.caldavo.android.AndroidPermissionsManager;

/**
 * Shares files through a chooser; the files are handed out as content URIs of the app's
 * FileProvider (roots in res/xml/sharing_paths.xml).
 */
public class ZAndroidShareHelper
{
    // share waiting for the storage permission
    private String mPendingFilepath;
    private String mPendingMimeType;

    public boolean IsExternalStorageWritable()
    {
        // A read-only mount reports a different state, so only a writable mount returns true.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void ShareGenericData(Activity activity, String filepath, String mimeType)
    {
        if (!AndroidPermissionsManager.GetInstance().RequestPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, AndroidPermissionsManager.REQUEST_WRITE_EXTERNAL_STORAGE))
        {
            // carried out or dropped in onRequestPermissionsResult
            mPendingFilepath = filepath;
            mPendingMimeType = mimeType;
            return;
        }

        Share(activity, filepath, mimeType);
    }

    public void ShareImage(Activity activity, String filepath)
    {
        ShareGenericData(activity, filepath, "image/*");
    }

    public void onRequestPermissionsResult(Activity activity, boolean granted)
    {
        String filepath = mPendingFilepath;
        // The path is cleared before sharing so a repeated answer cannot share twice; the type is
        // only read together with a non-null path.
        mPendingFilepath = null;

        if (granted && filepath != null)
        {
            Share(activity, filepath, mPendingMimeType);
        }
    }

    public boolean CanShare(Activity activity, String actionViewIntent)
    {
        // The intent has only the action, with no data or type, so any activity that filters on
        // that action alone counts.
        return !activity.getPackageManager().queryIntentActivities(new Intent(actionViewIntent), 0).isEmpty();
    }

    private void Share(Activity activity, String filepath, String mimeType)
    {
        // The authority must match the FileProvider declared for the app; getUriForFile throws
        // IllegalArgumentException for a file outside its configured roots.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filepath));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, null));
    }
}
