/*
 * Gson maps a Tumblr-style JSON reply onto these classes: response holds blog posts, each with
 * tags and photos, and a photo's original_size gives a URL and a pixel size. SerializedName sits
 * on the backing fields, which Gson fills by reflection, so the private setters do not block
 * parsing.
 */
package dratania.kpoprank.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class TumblrData {
    @field:SerializedName("response")
    var response = ArrayList<BlogInfo>()

    /**
     * Throws NoSuchElementException when response is empty.
     */
    val lastResponse: BlogInfo
        get() = response.last()

    class BlogInfo {
        @field:SerializedName("blog_name")
        var blogName: String? = null
            private set

        @field:SerializedName("timestamp")
        var timestamp: Long = 0
            private set

        @field:SerializedName("tags")
        var tags = ArrayList<String>()

        @field:SerializedName("photos")
        var photos = ArrayList<PhotoItem>()

    }

    class PhotoItem {
        @field:SerializedName("original_size")
        var originalSize: PhotoInfo? = null
            private set
    }

    class PhotoInfo {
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
