// Stand-in for Google's mobile ads SDK: no ad service is here, so a rewarded video never loads, never
// shows and never grants a reward; only test code calls its listener.
package com.google.android.gms.ads.reward

import android.content.Context

import com.google.android.gms.ads.AdRequest

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    val isLoaded = false

    fun loadAd(adUnitId: String, request: AdRequest) {
    }

    fun show() {
    }

    fun pause(context: Context) {
    }

    fun resume(context: Context) {
    }

    fun destroy(context: Context) {
    }
}
