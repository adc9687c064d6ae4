/*
 * Exercises the permission flow through SpecActivity under Robolectric: the coarse location
 * request made at start, how a permission answer with request code 3 decides whether BLE discovery
 * starts, and the all-or-nothing rule of checkRequestPermissionsResult.
 */
package org.caldavo.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;

import org.caldavo.Spectrometry.SpecActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionsManagerTest
{
    @Test
    public void startAsksForCoarseLocationUnlessGranted()
    {
        ActivityController<SpecActivity> controller = Robolectric.buildActivity(SpecActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.stop();
        // 3 is REQUEST_COARSE_LOCATION, the code Attach uses.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { ACCESS_COARSE_LOCATION }, request.requestedPermissions);

        // Once the permission is granted, RequestPermission returns true before asking, so a
        // second launch records no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(SpecActivity.class).setup();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.stop();
    }

    @Test
    public void onlyAGrantOfCodeThreeStartsDiscovery()
    {
        // The adapter is enabled but coarse location is not granted, so attach registers no scan
        // and only the answers below can start one.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ActivityController<SpecActivity> controller = Robolectric.buildActivity(SpecActivity.class).setup();
        String[] asked = { ACCESS_COARSE_LOCATION };

        // A denied answer leaves the scanner without any callback.
        controller.get().onRequestPermissionsResult(3, asked, new int[] { PERMISSION_DENIED });
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        controller.get().onRequestPermissionsResult(3, asked, new int[] { PERMISSION_GRANTED });
        // The grant leads to exactly one registered scan callback.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        controller.stop();
    }

    @Test
    public void onlyAFullAnswerIsAGrant()
    {
        AndroidPermissionsManager manager = AndroidPermissionsManager.GetInstance();
        String[] asked = { ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE };

        // checkRequestPermissionsResult does not read the request code; only the grant array
        // decides.
        assertTrue(manager.checkRequestPermissionsResult(3, asked, new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED }));
        assertFalse(manager.checkRequestPermissionsResult(3, asked, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED }));
        // Empty arrays, as a cancelled request gives, count as a refusal.
        assertFalse(manager.checkRequestPermissionsResult(3, new String[0], new int[0]));
    }
}
