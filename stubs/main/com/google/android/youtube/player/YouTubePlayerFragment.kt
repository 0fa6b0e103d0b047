// Stand-in for the YouTube Android player API: no video app is here, so the player only shows the id
// of the video it was asked to load.
package com.google.android.youtube.player

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class YouTubePlayerFragment : Fragment(), YouTubePlayer.Provider {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(inflater.context)

    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        listener.onInitializationSuccess(this, object : YouTubePlayer {
            override fun loadVideo(videoId: String) {
                (view as TextView).text = videoId
            }
        }, false)
    }
}
