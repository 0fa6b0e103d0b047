// Stand-in for the YouTube Android player API, which needs the video app on a device and is not rebuilt here.
package com.google.android.youtube.player

interface YouTubePlayer {
    fun loadVideo(videoId: String)

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }
}
