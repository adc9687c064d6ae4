package org.caldavo.Spectrometry;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import nativelib.NativeLibrary;
import org.caldavo.usb.AndroidUsbDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches SpecActivity as Android does, with the launcher intent or, given -Dfile=PATH,
 * a VIEW intent for that experiment file; then calls what the native side calls and prints the
 * answers and what the native stand-in received. Run: mvn -q test -Dtest=StartExample [-Dfile=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        // Marks storage as mounted, so the directory getters give real paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without -Dfile the activity starts as if from the launcher.
        String file = System.getProperty("file");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (file != null)
        {
            // Uses the same MIME type that spectrometer files are shared with.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)), "application/org.caldavo.Spectrometry");
        }
        ActivityController<SpecActivity> controller = Robolectric.buildActivity(SpecActivity.class, intent).setup();

        System.out.println("GetLanguageTag: " + SpecActivity.GetLanguageTag());
        System.out.println("GetExternalFilesDir: " + SpecActivity.GetExternalFilesDir());
        System.out.println("GetExternalStoragePublicDirectory: " + SpecActivity.GetExternalStoragePublicDirectory());
        System.out.println("GetExternalStoragePublicDocumentDirectory: " + SpecActivity.GetExternalStoragePublicDocumentDirectory());
        System.out.println("GetExternalStoragePublicImageDirectory: " + SpecActivity.GetExternalStoragePublicImageDirectory());
        System.out.println("IsSparkLXi: " + SpecActivity.IsSparkLXi());
        // Lists whatever USB devices the test environment reports.
        System.out.println("USB devices: " + Arrays.toString(AndroidUsbDriver.getInstance().getDeviceList()));
        // Printed after the getters, so the list also holds what the launch itself sent.
        System.out.println("Native side received: " + NativeLibrary.calls());
        // Stopped last, so everything printed comes from a running activity.
        controller.stop();
    }
}
