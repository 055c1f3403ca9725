// Stand-in for the ad service's native ad view: the app only declares a field of this type.
package com.google.android.gms.ads;

public class NativeExpressAdView {
}
