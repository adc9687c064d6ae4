/*
 * Part of the stand-in for the app's native Qt library (see NativeLibrary): receives
 * SpecActivity's native call.
 */
package nativelib;

import org.caldavo.Spectrometry.SpecActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SpecActivity.class)
public class ShadowSpecActivity extends ShadowActivity
{
    @Implementation
    protected static void OpenExperimentFile(String filepath)
    {
        NativeLibrary.record("OpenExperimentFile", filepath);
    }
}
