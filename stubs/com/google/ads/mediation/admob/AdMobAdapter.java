// Stand-in for AdMob's AdMobAdapter: names the network that request extras (such as "npa") are for.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
