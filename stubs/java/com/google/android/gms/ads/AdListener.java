// Stand-in for Google Mobile Ads (not served here): told when an interstitial closes.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
