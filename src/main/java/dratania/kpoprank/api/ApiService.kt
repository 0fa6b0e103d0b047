/*
 * Declares the HTTP calls for the app's video search, Tumblr tag search and image download. Each
 * search sends its query map as parameters and answers as an Observable.
 */
package dratania.kpoprank.api

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

import dratania.kpoprank.model.TumblrData
import dratania.kpoprank.model.YoutubeResult

interface ApiService {

    @GET("search")
    fun searchList(@QueryMap queryMap: Map<String, String>): Observable<YoutubeResult>

    /**
     * The path is relative, so this reaches Tumblr only through a service from createTumblr.
     */
    @GET("tagged")
    fun searchTumblrTagged(@QueryMap queryMap: Map<String, String>): Observable<TumblrData>

    /**
     * fileUrl is resolved against the base URL the service was created with.
     */
    @GET
    fun downloadImage(@Url fileUrl: String): Call<ResponseBody>
}
