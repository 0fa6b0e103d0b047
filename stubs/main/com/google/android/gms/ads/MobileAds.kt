// Stand-in for Google's mobile ads SDK: hands out the one rewarded video ad of the process.
package com.google.android.gms.ads

import android.content.Context

import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    private val rewardedVideoAd = RewardedVideoAd()

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = rewardedVideoAd
}
