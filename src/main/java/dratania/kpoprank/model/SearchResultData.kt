/*
 * Process-wide shared search items and region strings; ITEMS is changed in place.
 */
package dratania.kpoprank.model

import java.util.ArrayList

object SearchResultData {

    val ITEMS: ArrayList<YoutubeResult.Item> = ArrayList()
    var regionStr: String? = null
    var originalRegion: String? = null

}
