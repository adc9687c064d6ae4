/*
 * Checks that SpecActivity forwards the data URI of each VIEW intent, both at launch and when a
 * new intent arrives, to the native OpenExperimentFile call, and that a launch with ACTION_MAIN
 * makes no native call at all.
 */
package org.caldavo.Spectrometry;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

import nativelib.NativeLibrary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpecActivityTest
{
    static Intent viewIntent(String uri)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void viewIntentsOpenTheExperimentFile()
    {
        ActivityController<SpecActivity> controller =
                Robolectric.buildActivity(SpecActivity.class, viewIntent("file:///sdcard/a.spec")).setup();
        // newIntent delivers the intent to the activity that is already running, so the second
        // file goes through the new-intent path rather than through creation.
        controller.newIntent(viewIntent("content://files/b.spec"));
        controller.stop();

        // Both file and content URIs reach the native side as unchanged strings, in arrival order.
        assertEquals(Arrays.asList("OpenExperimentFile[file:///sdcard/a.spec]", "OpenExperimentFile[content://files/b.spec]"),
                NativeLibrary.calls());
    }

    @Test
    public void launchWithoutViewIntentOpensNothing()
    {
        Robolectric.buildActivity(SpecActivity.class, new Intent(Intent.ACTION_MAIN)).setup().stop();

        assertEquals(Collections.emptyList(), NativeLibrary.calls());
    }
}
