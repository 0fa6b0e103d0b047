package dratania.kpoprank.api

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base URLs of both web APIs can be pointed elsewhere by these system properties, read each
 * time a service is created.
 */
object ApiFactory {
    const val YOUTUBE_BASE_URL_PROPERTY = "kpoprank.youtube.baseUrl"
    const val TUMBLR_BASE_URL_PROPERTY = "kpoprank.tumblr.baseUrl"

    fun create(): ApiService =
            create(System.getProperty(YOUTUBE_BASE_URL_PROPERTY, "https://www.googleapis.com/youtube/v3/"))

    fun create(baseUrl: String): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)

    fun createTumblr(): ApiService =
            create(System.getProperty(TUMBLR_BASE_URL_PROPERTY, "https://api.tumblr.com/v2/"))
}
