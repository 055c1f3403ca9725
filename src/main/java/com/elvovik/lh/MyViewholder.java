/*
 * Holds one list row's native ad view and four text views for reuse.
 */
package com.elvovik.lh;

import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

public class MyViewholder {
    protected NativeExpressAdView ad;
    protected TextView text1;
    protected TextView text2;
    protected TextView text3;
    protected TextView text4;

}
