// Stand-in for the two web APIs that no machine here can reach: the YouTube Data API v3 search
// (under /youtube/v3/) and the Tumblr API v2 tagged posts (under /v2/). It runs on okhttp3's
// MockWebServer, answers from the catalogues that its caller hands it, and points ApiFactory at
// itself through the base-URL settings.
package dratania.kpoprank.server

import com.google.gson.Gson

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

import dratania.kpoprank.api.ApiFactory

class ReplacementApiServer : Dispatcher() {

    class Video(val id: String?, val title: String, val description: String, val channel: String,
                val publishedAt: String, val viewCount: Long, val rating: Double,
                val regions: Set<String>, val thumbnail: String)

    class Post(val blogName: String, val timestamp: Long, val tags: List<String>, val photos: List<Photo>)

    class Photo(val width: Int, val height: Int, val bytes: ByteArray)

    var videos = listOf<Video>()
    var posts = listOf<Post>()
    /** The region a search answers with when it names none. */
    var region = "US"
    /** How long each tagged-posts answer takes to arrive. */
    var taggedDelayMillis = 0L
    /** Every request so far, oldest first. */
    val requests = CopyOnWriteArrayList<HttpUrl>()

    private val gson = Gson()
    private val server = MockWebServer().also {
        it.setDispatcher(this)
        it.start()
        System.setProperty(ApiFactory.YOUTUBE_BASE_URL_PROPERTY, it.url("/youtube/v3/").toString())
        System.setProperty(ApiFactory.TUMBLR_BASE_URL_PROPERTY, it.url("/v2/").toString())
    }

    fun url(path: String): String = server.url(path).toString()

    fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        requests.add(url)
        return when (url.encodedPath()) {
            "/youtube/v3/search" -> search(url)
            "/v2/tagged" -> tagged(url).setBodyDelay(taggedDelayMillis, TimeUnit.MILLISECONDS)
            else -> photo(url.encodedPath())
        }
    }

    private fun search(url: HttpUrl): MockResponse {
        if (url.queryParameter("key").isNullOrEmpty()) return searchError("The request is missing a valid API key.")
        val words = url.queryParameter("q").orEmpty().lowercase().split(" ").filter { it.isNotEmpty() }
        val regionCode = url.queryParameter("regionCode")
        // Every word of q must appear literally in the title or description, unlike YouTube's
        // ranked search, and with no order given the catalogue order is kept where YouTube sorts
        // by relevance.
        val found = videos.filter { video ->
            words.all { "${video.title} ${video.description}".lowercase().contains(it) } &&
                    (regionCode == null || regionCode in video.regions)
        }
        val sorted = when (url.queryParameter("order")) {
            "date" -> found.sortedByDescending { it.publishedAt }
            "viewCount" -> found.sortedByDescending { it.viewCount }
            "rating" -> found.sortedByDescending { it.rating }
            "title" -> found.sortedBy { it.title }
            else -> found
        }
        // maxResults has no range check in this stub, while YouTube accepts only 0 to 50; page
        // tokens here are plain offsets rather than YouTube's opaque tokens.
        val maxResults = url.queryParameter("maxResults")?.toInt() ?: 5
        val start = url.queryParameter("pageToken")?.let { it.toIntOrNull() ?: return searchError("Invalid pageToken.") } ?: 0
        val page = sorted.drop(start).take(maxResults)
        val body = mutableMapOf(
                "kind" to "youtube#searchListResponse",
                "etag" to "%08x".format(page.map { it.id }.hashCode()),
                "regionCode" to (regionCode ?: region),
                "pageInfo" to mapOf("totalResults" to sorted.size, "resultsPerPage" to maxResults),
                "items" to page.map { video ->
                    mapOf("kind" to "youtube#searchResult",
                            "id" to mapOf("kind" to "youtube#video", "videoId" to video.id),
                            "snippet" to mapOf("publishedAt" to video.publishedAt, "title" to video.title,
                                    "description" to video.description, "channelTitle" to video.channel,
                                    "thumbnails" to listOf("default", "medium", "high").associateWith { mapOf("url" to video.thumbnail) }))
                })
        if (start + maxResults < sorted.size) body["nextPageToken"] = "${start + maxResults}"
        if (start > 0) body["prevPageToken"] = "${maxOf(start - maxResults, 0)}"
        return json(200, body)
    }

    private fun searchError(message: String) = json(400, mapOf("error" to mapOf("code" to 400, "message" to message)))

    private fun tagged(url: HttpUrl): MockResponse {
        if (url.queryParameter("api_key").isNullOrEmpty()) {
            return json(401, mapOf("meta" to mapOf("status" to 401, "msg" to "Unauthorized"), "response" to listOf<Any>()))
        }
        val tag = url.queryParameter("tag").orEmpty()
        val before = url.queryParameter("before")?.toLong() ?: Long.MAX_VALUE
        // Any limit parameter is ignored, so at most 20 posts always come back, whereas Tumblr
        // lets limit ask for fewer.
        val found = posts.filter { post -> post.tags.any { it.equals(tag, true) } && post.timestamp < before }
                .sortedByDescending { it.timestamp }.take(20)
        return json(200, mapOf("meta" to mapOf("status" to 200, "msg" to "OK"), "response" to found.map { post ->
            mapOf("blog_name" to post.blogName, "timestamp" to post.timestamp, "tags" to post.tags,
                    "type" to if (post.photos.isEmpty()) "text" else "photo",
                    "photos" to post.photos.mapIndexed { i, photo ->
                        mapOf("original_size" to mapOf("url" to url("/photos/${posts.indexOf(post)}-$i"),
                                "width" to photo.width, "height" to photo.height))
                    }.takeIf { it.isNotEmpty() })
        }))
    }

    private fun photo(path: String): MockResponse {
        val indices = path.removePrefix("/photos/").split("-").map { it.toIntOrNull() }
        val photo = if (path.startsWith("/photos/") && indices.size == 2) {
            posts.getOrNull(indices[0] ?: -1)?.photos?.getOrNull(indices[1] ?: -1)
        } else null
        return if (photo == null) MockResponse().setResponseCode(404)
        else MockResponse().setBody(Buffer().write(photo.bytes))
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=UTF-8").setBody(gson.toJson(body))
}
