/*
 * Checks that starting FBLogIn puts a WebView in the content frame and loads the mobile log-in
 * address into it.
 */
package com.quatatra.mvd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FBLogInTest {
    @Test
    public void opensFacebookLogInPage() {
        FBLogIn activity = Robolectric.setupActivity(FBLogIn.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView makes the WebView child 0 of the content frame, and its shadow records
        // the last loadUrl argument.
        assertEquals("https://m.facebook.com/login", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
