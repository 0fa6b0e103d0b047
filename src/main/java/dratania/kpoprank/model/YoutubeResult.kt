/*
 * Gson fills these classes from a YouTube Data API search-style reply. The top level carries
 * paging tokens, page counts and a list of Item, and each Item pairs an Id holding the videoId
 * with a Snippet of text fields and Thumbnails. The annotations target backing fields, which Gson
 * sets by reflection, so the private setters do not block parsing. Keys missing from the JSON
 * leave the initial null, zero or empty list.
 */
package dratania.kpoprank.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class YoutubeResult {

    @field:SerializedName("etag")
    var etag: String? = null

    @field:SerializedName("kind")
    var kind: String? = null

    /**
     * Token for asking for the next page; it stays null when the reply has no such key.
     */
    @field:SerializedName("nextPageToken")
    var nextPageToken: String? = null

    @field:SerializedName("pageInfo")
    var pageInfo: PageInfo? = null

    @field:SerializedName("prevPageToken")
    var prevPageToken: String? = null

    @field:SerializedName("regionCode")
    var regionCode: String? = null

    /**
     * Starts empty, so a reply without an items key still gives a non-null list.
     */
    @field:SerializedName("items")
    var items: ArrayList<Item> = ArrayList()
    /**
     * totalResults counts all matches and resultsPerPage the size of one page; both stay 0 if
     * absent.
     */
    class PageInfo {
        @field:SerializedName("resultsPerPage")
        var resultsPerPage = 0

        @field:SerializedName("totalResults")
        var totalResults = 0

    }

    class Item {
        @field:SerializedName("etag")
        var etag: String? = null
            private set

        @field:SerializedName("id")
        var id: Id? = null
            private set

        @field:SerializedName("kind")
        var kind: String? = null
            private set

        @field:SerializedName("snippet")
        var snippet: Snippet? = null
            private set

    }

    class Id {
        @field:SerializedName("kind")
        var kind: String? = null
            private set

        @field:SerializedName("videoId")
        var videoId: String? = null
            private set

    }

    class Snippet {
        @field:SerializedName("channelId")
        var channelId: String? = null
            private set

        @field:SerializedName("channelTitle")
        var channelTitle: String? = null
            private set

        @field:SerializedName("description")
        var description: String? = null
            private set

        @field:SerializedName("liveBroadcastContent")
        var liveBroadcastContent: String? = null
            private set

        @field:SerializedName("publishedAt")
        var publishedAt: String? = null
            private set

        @field:SerializedName("thumbnails")
        var thumbnails: Thumbnails? = null
            private set

        @field:SerializedName("title")
        var title: String? = null
            private set

    }

    /**
     * All three sizes share the Default shape of url, width and height, and any of them stays null
     * if the reply leaves it out.
     */
    class Thumbnails {
        @field:SerializedName("default")
        var default: Default? = null
            private set

        @field:SerializedName("high")
        var high: Default? = null
            private set

        @field:SerializedName("medium")
        var medium: Default? = null
            private set

    }

    class Default {
        @field:SerializedName("height")
        var height: Int = 0
            private set

        @field:SerializedName("url")
        var url: String? = null
            private set

        @field:SerializedName("width")
        var width: Int = 0
            private set

    }
}
