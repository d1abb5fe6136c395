// Stand-in for AdMob's VideoController: the video part of a native ad.
package com.google.android.gms.ads;

public interface VideoController {
    boolean hasVideoContent();
}
