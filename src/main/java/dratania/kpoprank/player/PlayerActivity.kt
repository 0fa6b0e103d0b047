/*
 * Plays one YouTube video in a YouTubePlayerFragment. The video id comes from the launching
 * intent's "ID" extra. The fragment is initialized with a key and a listener that loads that id
 * once the player is ready, or shows a toast if setup fails.
 */
package dratania.kpoprank.player

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment

import dratania.kpoprank.R

class PlayerActivity: AppCompatActivity() {
    private lateinit var videoId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The launching intent must carry this extra. A missing value fails here, when it is
        // stored in the non-null property.
        videoId = intent.getStringExtra("ID")

        val youTubePlayerFragment = fragmentManager.findFragmentById(R.id.youtubeplayerfragment) as YouTubePlayerFragment
        youTubePlayerFragment.initialize(
                "YOUR_YOUTUBE_API_KEY",
                object : YouTubePlayer.OnInitializedListener {
                    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                        // loadVideo starts playback as well as loading the video. The call is
                        // skipped when the player is null.
                        player?.loadVideo(videoId)
                    }

                    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
                        Toast.makeText(this@PlayerActivity, "Initialization Fail", Toast.LENGTH_SHORT).show()
                    }
                }
        )
    }
}
