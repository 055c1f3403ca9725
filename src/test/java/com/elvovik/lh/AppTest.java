/*
 * Base class for the Robolectric tests. Each test gets a fresh API server, started before it and
 * stopped after it. The two shadows replace AdView.loadAd and WebView.postUrl, so tests can count
 * banner requests and read back the posted URL and body. Subclasses call banners and pick.
 */
package com.elvovik.lh;

import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs a test of the app against the API stand-in, with shadows that record banners and WebView posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.CountingAdView.class, AppTest.PostingWebView.class})
public abstract class AppTest {

    /** Counts the banner requests of an AdView. */
    @Implements(AdView.class)
    public static class CountingAdView extends ShadowView {
        /**
         * Counted per view, since each AdView has its own shadow instance.
         */
        int loads;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }
    }

    /** Records WebView.postUrl, which ShadowWebView leaves unrecorded. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        String data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // Decoded as UTF-8 so tests can compare it with a plain string such as no=3002.
            data = new String(postData, StandardCharsets.UTF_8);
        }
    }

    // Subclasses may stop this server and put another in its place. stopApi stops whichever server
    // the field holds when the test ends.
    HttpServer api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start();
    }

    @After
    public void stopApi() {
        api.stop(0);
    }

    static int banners(AdView view) {
        return ((CountingAdView) Shadow.extract(view)).loads;
    }

    static void pick(int position) {
        // Acts on the most recently shown AlertDialog, so it must follow the click that opens the
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }
}
