// Stand-in for Google's mobile ads SDK: the callbacks an ad's owner may override; the stand-in never fires them.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}
