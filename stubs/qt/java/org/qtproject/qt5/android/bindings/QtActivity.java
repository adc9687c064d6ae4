/*
 * Stand-in for Qt 5's Android bindings (org.qtproject.qt5.android.bindings.QtActivity), which no
 * registry serves. The real class loads the app's native Qt library and hands the activity's
 * lifecycle to it; this one is a plain Activity, enough for SpecActivity to run under Robolectric.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
