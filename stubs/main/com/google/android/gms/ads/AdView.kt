// Stand-in for Google's mobile ads SDK: a banner that stays empty, as no ad service is here.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun loadAd(request: AdRequest) {
    }
}
