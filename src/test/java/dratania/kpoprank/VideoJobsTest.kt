package dratania.kpoprank

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import dratania.kpoprank.model.SearchResultData
import dratania.kpoprank.server.ReplacementApiServer
import dratania.kpoprank.server.ReplacementApiServer.Video

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    private val server = ReplacementApiServer()

    private fun video(id: String?, title: String, date: String = "2018-01-01T00:00:00Z", views: Long = 0,
                      rating: Double = 0.0, regions: Set<String> = setOf("KR", "US"), description: String = "") =
            Video(id, title, description, "$title channel", date, views, rating, regions, server.url("/thumbs/$id.jpg"))

    @Before
    fun setUp() {
        SearchResultData.ITEMS.clear()
        SearchResultData.regionStr = null
        SearchResultData.originalRegion = null
    }

    @After
    fun tearDown() = server.close()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForLoad()
        return activity
    }

    private fun MainActivity.row(position: Int): View =
            findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startListsTheVideosOfTheDefaultKeyword() {
        server.videos = listOf(video("a1", "LABOUM Hwi Hwi"), video("b2", "Other band"), video("c3", "Shooting Love", description = "laboum MV"))
        val activity = start()

        assertEquals("All", activity.findViewById<TextView>(R.id.toolbar_tvTitle).text)
        assertEquals("count : 2", activity.findViewById<TextView>(R.id.tv_total_cnt).text)
        assertEquals("LABOUM Hwi Hwi", activity.row(0).text(R.id.tv_video_title))
        assertEquals("Shooting Love channel", activity.row(1).text(R.id.tv_channel))
        waitFor { server.requests.any { it.encodedPath() == "/thumbs/c3.jpg" } }
    }
}
