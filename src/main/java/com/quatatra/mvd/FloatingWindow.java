/*
 * Runs as a background service that watches the clipboard and, when a copied link has a
 * facebook.com host, shows an overlay row with cancel and download buttons while loading that link
 * into an off-screen WebView. Pressing download fetches the mobile page through NetworkCallGet and
 * extracts video_redirect links from its HTML. If the page has none, it falls back to
 * privateVideoDownload, which runs script against the page the WebView already loaded. Every link
 * found goes to DownloadManager. An interstitial ad is loaded at creation, reloaded by its
 * listener, and shown by either button.
 */
package com.quatatra.mvd;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FloatingWindow extends Service {
    WindowManager wm;
    LinearLayout ll;
    /**
     * Set to the most recently decoded video_redirect link, so it is overwritten on each regex
     * match.
     */
    private String URL;
    /**
     * Text of the latest plain-text clip, written by pasteData; it stays null until such a clip is
     * seen.
     */
    private String mURL;
    InterstitialAd mInterstitialAd;
    /**
     * Written true once the WebView fallback starts and reset to false in onCreate; nothing here
     * reads it.
     */
    public boolean flagPrivate;
    /**
     * Not added to the overlay window; it loads the copied link in the background so
     * privateVideoDownload has a page to run script in.
     */
    public WebView webView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate() {
        super.onCreate();
        flagPrivate = false;
        // The ad is requested up front so that a later show() from either button has a loaded ad
        // to display.
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.setAdListener(new MyAdListenerClass());
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // A NullPointerException here is swallowed, and the service then runs without watching the
        // clipboard.
        try {
            ((ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE))
                    .addPrimaryClipChangedListener(listener);
        } catch (NullPointerException e) {
        }
        wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        ll = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.setBackgroundColor(Color.TRANSPARENT);
        ll.setLayoutParams(layoutParameters);

        int LAYOUT_FLAG;

        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the window wraps the
        // button row.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        parameters.gravity = Gravity.CENTER;
        parameters.x = 0;
        parameters.y = 0;


        ImageButton btnDownload = new ImageButton(this);
        btnDownload.setImageResource(R.drawable.download);
        // One params object is shared by both buttons: full row width, height of the image.
        ViewGroup.LayoutParams btnParameters = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnDownload.setLayoutParams(btnParameters);
        btnDownload.setBackgroundColor(Color.TRANSPARENT);
        btnDownload.setPadding(20, 20, 20, 20);

        ImageButton btnCancel = new ImageButton(this);
        btnCancel.setImageResource(R.drawable.cancel);
        btnCancel.setLayoutParams(btnParameters);
        btnCancel.setBackgroundColor(Color.TRANSPARENT);
        btnCancel.setPadding(20, 20, 20, 20);

        webView = new WebView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1000, 1000);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript must be on for the evaluateJavascript call in privateVideoDownload, and a
        // plain WebViewClient keeps page navigation inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Cancel only hides the row; the window stays attached so the clipboard listener can show
        // it again.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll.setVisibility(View.INVISIBLE);
                mInterstitialAd.show();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterstitialAd.show();
                ll.setVisibility(View.INVISIBLE);

                try {
                    mURL = mURL.replace("www.facebook", "m.facebook");

                    new NetworkCallGet(getApplicationContext(), new NetworkCallGet.OnGetTaskComplete() {
                        @Override
                        public void onGetCallResult(String result) {
                            // A page without the marker is treated as needing the WebView path;
                            // NetworkCallGet's JSON error text has no marker either, so a failed
                            // fetch also ends up here.
                            if (!result.contains("video_redirect")) {

                                privateVideoDownload();
                                flagPrivate = true;
                            } else {
                                Pattern pattern = Pattern.compile("video_redirect/\\?src=(.*?)\" target");
                                Matcher matcher = pattern.matcher(result);
                                // check all occurrences
                                while (matcher.find()) {
                                    try {
                                        URL = URLDecoder.decode(matcher.group(1), "UTF-8");
                                    } catch (Exception e) {

                                    }
                                    if (URL.contains("Check your internet connection") && !(URL.equals(""))) {
                                        Toast.makeText(getApplicationContext(), "Not Internet Conection", Toast.LENGTH_LONG).show();
                                    } else {
                                        downloadUrl(URL);
                                    }
                                }

                            }

                        }

                    }).execute(mURL);
                } catch (Exception e) {
                }
            }
        });

        ll.addView(btnCancel);
        ll.addView(btnDownload);


        try {
            wm.addView(ll, parameters);
        } catch (Exception e) {
        }
        ll.setVisibility(View.INVISIBLE);

    }


    /**
     * Called on each primary clip change: the overlay is shown and the page preloaded only for
     * links that pass isFacebookUrl, and hidden otherwise.
     */
    private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            pasteData();
            if (mURL != null && isFacebookUrl(mURL)) {
                webView.loadUrl(mURL);
                ll.setVisibility(View.VISIBLE);
            } else {
                ll.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Accepts only http or https links whose host is facebook.com or a subdomain of it.
     */
    private static boolean isFacebookUrl(String url) {
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String authority = uri.getEncodedAuthority();
        String host = uri.getHost();
        // Relative or malformed text such as "facebook.com/x" has no scheme and is rejected here.
        if (scheme == null || authority == null || host == null) {
            return false;
        }
        // Locale.ROOT keeps lower-casing independent of the device language.
        scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return false;
        }
        if (authority.contains("@") || authority.contains("\\")) {
            return false;
        }
        host = host.toLowerCase(java.util.Locale.ROOT);
        // The dot in the suffix matters: "m.facebook.com" passes, "notfacebook.com" fails.
        return host.equals("facebook.com") || host.endsWith(".facebook.com");
    }

    /**
     * Reads only the first item, and only when the clip is plain text; otherwise mURL keeps its
     * earlier value, which the listener then tests again.
     */
    public void pasteData() {

        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

            mURL = item.getText().toString();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ((ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE))
                    .removePrimaryClipChangedListener(listener);
            // removeView throws when addView failed in onCreate.
            wm.removeView(ll);
        } catch (Exception e) {
        }
        stopSelf();
    }

    public void downloadUrl(String mUrl) {
        // Queues the link with DownloadManager, which shows a notification and keeps it visible
        // after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
        request.setTitle("Facebook Video Downloader");
        request.setDescription("Downloading...");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The file name is guessed from the URL's last path segment.
        String nameOfFile = URLUtil.guessFileName(mUrl, null, MimeTypeMap.getFileExtensionFromUrl(mUrl));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DirectFacebookDownloader");
        try {
            // mkdir's result is ignored, so an already existing folder is fine.
            dir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves to Downloads/DirectFacebookDownloader/<guessed name>.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dir.getName() + "/" + nameOfFile);
        DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Reads the src field from the data-store JSON of the first '_53mw' element inside 'MRoot' in
     * the page the WebView currently holds. The WebView passes the result back JSON-encoded, so a
     * string arrives wrapped in quotes and a missing value arrives as "null".
     */
    public void privateVideoDownload() {
        webView.evaluateJavascript("(function() { return (JSON.parse( document.getElementById('MRoot').getElementsByClassName('_53mw')[0].getAttribute('data-store') ).src); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        try {
                            // "null" or login-page text means the video could not be read, so the
                            // FBLogIn screen is opened; FLAG_ACTIVITY_NEW_TASK is required when
                            // starting an activity from a service.
                            if (html.contains("null") || html.contains("Log In") || html.contains("شامل ہوں")) {
                                Intent i = new Intent(getApplicationContext(), FBLogIn.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } else {
                                if (html.contains("video_redirect")) {
                                    Pattern pattern = Pattern.compile("video_redirect/\\?src=(.*?) aria");
                                    Matcher matcher = pattern.matcher(html);
                                    // Each captured group is decoded on its own, so the last
                                    // link is the one downloaded below.
                                    while (matcher.find()) {
                                        html = URLDecoder.decode(matcher.group(1), "UTF-8");
                                    }
                                } else {
                                    html = URLDecoder.decode(html, "UTF-8");
                                    html = html.substring(1, html.length() - 1);
                                }
                            }

                            // Only text containing "mp4" is downloaded; the login branch leaves
                            // html unchanged, so it normally queues nothing.
                            if (html.contains("mp4")) {
                                downloadUrl(html);
                            }
                        } catch (Exception e) {

                        }
                    }
                });

    }

    /**
     * Requests a fresh ad both when one opens and when it closes, so the next show() has a new ad
     * loaded.
     */
    public class MyAdListenerClass extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }


}
