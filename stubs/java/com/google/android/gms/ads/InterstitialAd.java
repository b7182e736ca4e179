// Stand-in for Google Mobile Ads (not served here): no ad is fetched. loadAd makes one ready at
// once; show() uses it up and opens a plain dialog naming the ad unit, whose dismissal closes the
// ad and tells the listener.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        TextView text = new TextView(context);
        text.setText(adUnitId);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();
    }
}
