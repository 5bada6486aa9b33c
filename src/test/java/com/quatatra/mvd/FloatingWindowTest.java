/*
 * Drives a FloatingWindow service under Robolectric through the clipboard, the window manager and
 * the download manager. Clipboard copies decide the visibility of ll, and clicks on its first two
 * children are expected to make it INVISIBLE or start a download. A MockWebServer set as the HTTP
 * proxy answers the page fetch. The download tests then wait on the main looper with
 * NetworkCallGetTest.idleUntil before reading the enqueued requests.
 */
package com.quatatra.mvd;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.net.URLEncoder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    /**
     * Plain http on the www host, so the fetch goes through the proxy; the test expects it
     * rewritten to m.facebook.com.
     */
    private static final String VIDEO_PAGE = "http://www.facebook.com/watch/?v=1";
    /**
     * JUnit builds a fresh instance per test, so each test gets its own created service.
     */
    private final FloatingWindow service = Robolectric.setupService(FloatingWindow.class);
    private final ClipboardManager clipboard =
            (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE));
    private final MockWebServer facebook = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // System properties are JVM-wide; clearing them keeps later tests from routing through a
        // shut-down server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        facebook.shutdown();
    }

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("url", text));
    }

    /** Copies a video page and presses download, with the mock as proxy in place of Facebook. */
    private RecordedRequest download(String page) throws Exception {
        facebook.enqueue(new MockResponse().setBody(page));
        facebook.start();
        System.setProperty("http.proxyHost", facebook.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(facebook.getPort()));
        copy(VIDEO_PAGE);
        service.ll.getChildAt(1).performClick();
        // Returns null if no request arrives within ten seconds.
        return facebook.takeRequest(10, SECONDS);
    }

    private static String link(String video) throws Exception {
        // The video URL is form-encoded into src, so the service must decode it back: "?tag=a&b=1"
        // travels as "%3Ftag%3Da%26b%3D1".
        return "<a href=\"/video_redirect/?src=" + URLEncoder.encode(video, "UTF-8") + "\" target=\"_blank\">";
    }

    @Test
    public void clipboardWatchShowsFacebookLinksAndHidesOtherText() {
        copy(VIDEO_PAGE);
        assertEquals(View.VISIBLE, service.ll.getVisibility());
        assertEquals(VIDEO_PAGE, shadowOf(service.webView).getLastLoadedUrl());
        // A clip holding a URI rather than text leaves the visibility as the last Facebook copy
        // set it.
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/1")));
        assertEquals(View.VISIBLE, service.ll.getVisibility());
        copy("just some text");
        assertEquals(View.INVISIBLE, service.ll.getVisibility());
    }

    @Test
    public void destroyedServiceStopsWatchingClipboardAndRemovesOverlay() {
        service.onDestroy();
        copy(VIDEO_PAGE);
        assertEquals(View.INVISIBLE, service.ll.getVisibility());
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertFalse(wm.getViews().contains(service.ll));
    }

    @Test
    public void onlyHttpFacebookHostsWithoutUserinfoOrBackslashPass() {
        for (String url : new String[] {"https://facebook.com/v", "HTTP://M.FACEBOOK.COM/v"}) {
            copy(url);
            assertEquals(url, View.VISIBLE, service.ll.getVisibility());
        }
        // Rejected: a non-http scheme, facebook.com as a prefix or bare suffix of another host,
        // user info before the host, and a backslash inside the authority.
        for (String url : new String[] {"ftp://www.facebook.com/v", "http://facebook.com.example.org/v",
                "http://notfacebook.com/v", "http://user@www.facebook.com/v", "http://example.org\\.facebook.com/v"}) {
            // Copying a good link first makes each rejected URL flip the state to INVISIBLE,
            // instead of passing because it was already hidden.
            copy(VIDEO_PAGE);
            copy(url);
            assertEquals(url, View.INVISIBLE, service.ll.getVisibility());
        }
    }

    @Test
    public void cancelHidesOverlay() {
        copy(VIDEO_PAGE);
        service.ll.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, service.ll.getVisibility());
    }

    @Test
    public void downloadEnqueuesEveryVideoRedirectLinkOfMobilePage() throws Exception {
        String first = "https://video.example.org/first.mp4?tag=a&b=1";
        // Two links in one page; both must be enqueued, the first at index 0.
        RecordedRequest request = download(link(first) + "x</a>" + link("https://video.example.org/second.mp4") + "y</a>");
        assertEquals("GET http://m.facebook.com/watch/?v=1 HTTP/1.1", request.getRequestLine());
        // idleUntil gives up silently after its timeout, so the count is asserted again.
        NetworkCallGetTest.idleUntil(() -> downloads.getRequestCount() == 2);
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(first), enqueued.getUri());
        assertEquals("Facebook Video Downloader", enqueued.getTitle());
        assertTrue(enqueued.getDestination().getPath(),
                enqueued.getDestination().getPath().endsWith("/Download/DirectFacebookDownloader/first.mp4"));
    }

    @Test
    public void pageWithoutLinkFallsBackToScriptThatDownloadsMp4OrOpensLogIn() throws Exception {
        // A page with no video_redirect link makes the service run a script in webView instead.
        download("<html>no link here</html>");
        ShadowWebView page = shadowOf(service.webView);
        NetworkCallGetTest.idleUntil(() -> page.getLastEvaluatedJavascript() != null);
        // evaluateJavascript hands back JSON, so a string result arrives quoted; the quoted .mp4
        // address is expected to be enqueued.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://video.example.org/v.mp4\"");
        assertEquals(Uri.parse("https://video.example.org/v.mp4"), shadowOf(downloads.getRequest(0)).getUri());
        // A JSON null result is expected to start FBLogIn instead.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(FBLogIn.class.getName(),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
