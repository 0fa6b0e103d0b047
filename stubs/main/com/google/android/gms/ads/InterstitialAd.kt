// Stand-in for Google's mobile ads SDK: no ad service is here, so an interstitial never loads and is never shown.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
