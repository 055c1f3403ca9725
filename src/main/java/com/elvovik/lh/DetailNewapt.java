/*
 * Shows one apt2u notice full screen. onCreate reads NO from the starting intent, sends it as the
 * form field no in a POST to URL_GET_DETAIL, and the WebView renders whatever page comes back. A
 * banner is requested on each onResume, so the lifecycle's first resume after onCreate requests
 * the first one.
 */
package com.elvovik.lh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Detail page of an apt2u notice, in DetailNew's form: the notice's NO is posted to the apt2u
 * detail page and the answer shown in the WebView.
 */
public class DetailNewapt extends Activity {

    WebView wb;

    static final String API_VERSION = "2016-09-12";
    static final String URL_GET_DETAIL = "http://api.example/lhkmb/"+API_VERSION+"/apt2u/get_detail.php";

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_new);

        // Must be set here, because onResume runs after onCreate and calls load_ad, which uses it.
        mAdView = findViewById(R.id.adView_new);

        Intent i = getIntent();
        // A missing NO extra gives null, and the body then reads no=null.
        String no = i.getStringExtra("NO");

        wb = findViewById(R.id.webv2);
        // Followed links stay inside the WebView.
        wb.setWebViewClient(new WebViewClient());

        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setSupportZoom(true);
        wb.getSettings().setBuiltInZoomControls(true);
        wb.getSettings().setDisplayZoomControls(false);
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.getSettings().setUseWideViewPort(true);

        String postData = "no="+no;

        // The value is sent as it is, without URL encoding, as bytes in the platform's default
        // charset.
        wb.postUrl(URL_GET_DETAIL, postData.getBytes());
    }

    public void load_ad() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.testdevice))
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, before super.onResume, so each pause and resume requests another
        // banner.
        load_ad();
        super.onResume();
    }
}
