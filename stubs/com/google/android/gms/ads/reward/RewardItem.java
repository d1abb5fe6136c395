// Stand-in for AdMob's RewardItem: the reward that a watched video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
