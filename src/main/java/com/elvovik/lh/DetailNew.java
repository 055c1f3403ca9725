/*
 * Shows a detail page in a WebView by POSTing seq and gubun from the launching intent to the
 * detail endpoint. WebViewClientClass keeps every link followed from that page inside the same
 * WebView. A banner ad is requested each time the activity resumes.
 */
package com.elvovik.lh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DetailNew extends Activity {

    WebView wb;

    static final String API_VERSION = "2016-09-12";
    static final String URL_GET_DETAIL = "http://api.example/lhkmb/"+API_VERSION+"/get_detail.php";

    ProgressDialog progress;

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_new);

        mAdView = findViewById(R.id.adView_new);

        Intent i = getIntent();


        String title = i.getStringExtra("TITLE");
        String gubun = i.getStringExtra("GUBUN");
        String gubunstr = i.getStringExtra("GUBUNSTR");
        String date = i.getStringExtra("DATE");
        String location = i.getStringExtra("LOCATION");
        String seq = i.getStringExtra("SEQ");

        wb = findViewById(R.id.webv2);
        wb.setWebViewClient(new WebViewClientClass());

        // JavaScript and pinch zoom are turned on, while the on-screen zoom buttons are hidden.
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setSupportZoom(true);
        wb.getSettings().setBuiltInZoomControls(true);
        wb.getSettings().setDisplayZoomControls(false);




        // Together these two settings lay the page out at its full width and zoom out so that it
        // fits the screen.
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.getSettings().setUseWideViewPort(true);

        // Example: seq "12" and gubun "3" give seq=12&gubun=3; a missing extra turns into the text
        // null through string concatenation.
        String postData = "seq="+seq+"&gubun="+gubun;

        wb.postUrl(URL_GET_DETAIL, postData.getBytes());


    }

    public void load_ad() {


        AdRequest adRequest = new AdRequest.Builder()

                .addTestDevice(getString(R.string.testdevice))
                .build();
        // Called from onResume, so the banner reloads each time the screen comes back.
        mAdView.loadAd(adRequest);
    }


    @Override
    protected void onResume() {
        load_ad();
        super.onResume();
    }

    private class WebViewClientClass extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps link navigation inside this WebView
            // instead of handing the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }


}
