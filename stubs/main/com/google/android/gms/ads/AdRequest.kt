// Stand-in for Google's mobile ads SDK, an ad service that is not rebuilt here: a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
