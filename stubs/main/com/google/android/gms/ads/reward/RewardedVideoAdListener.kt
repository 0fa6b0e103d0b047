// Stand-in for Google's mobile ads SDK: what a rewarded video tells its owner.
package com.google.android.gms.ads.reward

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}
