/*
 * Covers the sharing and storage helpers that SpecActivity exposes statically: the storage
 * directory getters with storage mounted and removed, a share that first waits for the write
 * permission and then sends the file through a FileProvider content URI, a share dropped on
 * denial, an immediate share once granted, and CanShare depending on a resolvable activity. Shares
 * are observed through the activities the test activity started.
 */
package org.caldavo.guilib;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.caldavo.Spectrometry.SpecActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZAndroidShareHelperTest
{
    private ActivityController<SpecActivity> mController;
    private SpecActivity mActivity;

    @Before
    public void start()
    {
        // The storage state is set before setup so the activity starts with mounted storage and
        // the directory getters return real paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mController = Robolectric.buildActivity(SpecActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void stop()
    {
        mController.stop();
    }

    private File writeFile(String name, byte[] bytes) throws Exception
    {
        // The file goes under the external files directory so that getUriForFile, which rejects
        // files outside its roots, can map it.
        File file = new File(SpecActivity.GetExternalFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // the ACTION_SEND inside the chooser the activity started, or null; permission requests are passed over
    private Intent startedShare()
    {
        // Each getNextStartedActivity call removes the intent it returns, so a later call only
        // sees activities started since.
        for (Intent started; (started = shadowOf(mActivity).getNextStartedActivity()) != null; )
        {
            if (Intent.ACTION_CHOOSER.equals(started.getAction()))
            {
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        return null;
    }

    @Test
    public void storagePathsAreGivenOnlyWhenStorageIsMounted()
    {
        String[] paths = { SpecActivity.GetExternalFilesDir(), SpecActivity.GetExternalStoragePublicDirectory(),
                SpecActivity.GetExternalStoragePublicDocumentDirectory(), SpecActivity.GetExternalStoragePublicImageDirectory() };
        for (String path : paths)
        {
            assertTrue(path, new File(path).isDirectory());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, every getter returns an empty string instead of a path.
        assertArrayEquals(new String[] { "", "", "", "" }, new String[] { SpecActivity.GetExternalFilesDir(),
                SpecActivity.GetExternalStoragePublicDirectory(), SpecActivity.GetExternalStoragePublicDocumentDirectory(),
                SpecActivity.GetExternalStoragePublicImageDirectory() });
    }

    // one test: FileProvider keeps the roots that it first reads, and each test has other folders
    @Test
    public void shareSendsTheFileThroughAContentUriOnceStorageIsGranted() throws Exception
    {
        File file = writeFile("run.spec", new byte[] { 1, 2, 3 });
        String[] asked = { WRITE_EXTERNAL_STORAGE };

        SpecActivity.ShareSpectrometerFile(file.getPath());
        // The permission is not held yet, so no chooser starts and a request with code 5,
        // REQUEST_WRITE_EXTERNAL_STORAGE, is made instead.
        assertNull(startedShare());
        assertEquals(5, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        // The granted answer makes the helper carry out the waiting share.
        mActivity.onRequestPermissionsResult(5, asked, new int[] { PERMISSION_GRANTED });

        Intent send = startedShare();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/org.caldavo.Spectrometry", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver shows that the URI maps back to the written bytes.
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }

        SpecActivity.ShareImage(file.getPath());
        // A denied answer drops the waiting image share, so no chooser appears.
        mActivity.onRequestPermissionsResult(5, asked, new int[] { PERMISSION_DENIED });
        assertNull(startedShare());

        shadowOf(mActivity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        SpecActivity.ShareImage(file.getPath());
        assertEquals("image/*", startedShare().getType());
    }

    @Test
    public void canShareOnlyWhatAnActivityHandles()
    {
        String action = "org.caldavo.Spectrometry.SHOW";
        // Nothing handles the custom action yet, so the query finds no activity.
        assertFalse(SpecActivity.CanShare(action));

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "org.example.viewer";
        handler.activityInfo.name = "Viewer";
        // Registering a handler for the bare action intent is enough, since CanShare queries with
        // that intent alone.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(action), handler);
        assertTrue(SpecActivity.CanShare(action));
    }
}
