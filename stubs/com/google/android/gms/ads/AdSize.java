// Stand-in for AdMob's AdSize: the banner size the sources ask for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
