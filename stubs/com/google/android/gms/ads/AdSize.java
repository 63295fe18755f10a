// An ad stand-in that never fills: the size asked for an ad.
package com.google.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
