// An ad stand-in that never fills: an empty view whose every load fails, told to the listener on the
// main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final int NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    // Nothing is ever shown, so the size and the ad unit are not kept.
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Every load fails with code 3, no fill, posted to the main looper; a real AdView asks the ad
     * service and may call onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(NO_FILL);
            }
        });
    }
}
