/*
 * Runs MainActivity once with overlay permission granted and once without, checking the started
 * service or the settings request it sends.
 */
package com.quatatra.mvd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void startsFloatingWindowWithOverlayPermissionAndAsksForItWithout() {
        // ShadowSettings holds this flag statically, so the second half resets it before the next
        // launch.
        ShadowSettings.setCanDrawOverlays(true);
        // Both branches call finish in onCreate.
        assertTrue(Robolectric.setupActivity(MainActivity.class).isFinishing());
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(FloatingWindow.class.getName(), started.getComponent().getClassName());
        // Creates the service from the intent MainActivity started; the test expects ll already
        // held by the window manager but INVISIBLE until a link is copied.
        FloatingWindow service = Robolectric.buildService(FloatingWindow.class, started).create().get();
        ShadowWindowManagerImpl wm = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().contains(service.ll));
        assertEquals(View.INVISIBLE, service.ll.getVisibility());

        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.setupActivity(MainActivity.class);
        Intent asked = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The data URI is "package:" followed by the application package name.
        assertEquals("package:com.quatatra.mvd", asked.getDataString());
    }
}
