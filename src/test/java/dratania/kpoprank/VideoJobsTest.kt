/*
 * Robolectric tests of the video side: the search list with its paging, sort order, region button,
 * drawer categories and playback. Each test loads the ReplacementApiServer with videos and starts
 * the main activity. It then checks both the rows shown and the query parameters of the search
 * requests the server recorded.
 */
package dratania.kpoprank

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.android.youtube.player.YouTubePlayerFragment

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import dratania.kpoprank.model.SearchResultData
import dratania.kpoprank.player.PlayerActivity
import dratania.kpoprank.searchlist.SearchListFragment
import dratania.kpoprank.server.ReplacementApiServer.Video

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest : AppTest() {

    /**
     * id may be null for an entry without a video id. The channel is the title plus " channel",
     * and the thumbnail url points at the server so its fetch can be seen.
     */
    private fun video(id: String?, title: String, date: String = "2018-01-01T00:00:00Z", views: Long = 0,
                      regions: Set<String> = setOf("KR", "US"), description: String = "") =
            Video(id, title, description, "$title channel", date, views, 4.5, regions, server.url("/thumbs/$id.jpg"))

    /**
     * Runs the main looper through a second of its clock, so tasks posted with a delay run too.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.list)

    private fun MainActivity.row(position: Int): View = list().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Reads only the rows attached to the RecyclerView, in screen order.
     */
    private fun MainActivity.rowTitles() = (0 until list().childCount).map {
        list().getChildAt(it).findViewById<TextView>(R.id.tv_video_title).text.toString()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Matched by suffix, so the path prefix of the base URL does not matter.
     */
    private fun lastSearch() = server.requests.last { it.encodedPath().endsWith("/search") }

    private fun searchCount() = server.requests.count { it.encodedPath().endsWith("/search") }

    @Test
    fun startListsTheVideosOfTheDefaultKeyword() {
        // The count shows two results and the second row is c3's, so b2 is the one left out.
        server.videos = listOf(video("a1", "LABOUM Hwi Hwi"), video("b2", "Other band"), video("c3", "Shooting Love", description = "laboum MV"))
        val activity = startMain()

        assertEquals("All", activity.findViewById<TextView>(R.id.toolbar_tvTitle).text)
        val menu = activity.findViewById<RecyclerView>(R.id.rvNavigation)
        // The drawer lists the left_menu_list array in order.
        assertEquals(activity.resources.getStringArray(R.array.left_menu_list).toList(),
                (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() })
        assertEquals("count : 2", activity.findViewById<TextView>(R.id.tv_total_cnt).text)
        assertEquals("LABOUM Hwi Hwi", activity.row(0).text(R.id.tv_video_title))
        assertEquals("Shooting Love channel", activity.row(1).text(R.id.tv_channel))
        assertEquals(activity.getString(R.string.youtube_api_key), lastSearch().queryParameter("key"))
        // Thumbnails load asynchronously, so the test waits for the server to see c3's request.
        waitFor { server.requests.any { it.encodedPath() == "/thumbs/c3.jpg" } }
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPage() {
        server.videos = (1..60).map { video("v$it", "LABOUM clip $it") }
        val activity = startMain()
        // The first answer holds 50 of the 60 videos.
        assertEquals(50, activity.list().adapter!!.itemCount)

        activity.list().scrollBy(0, 100_000)
        waitForLoad()

        // The follow-up search sends pageToken 50 and the same key.
        assertEquals("50", lastSearch().queryParameter("pageToken"))
        assertEquals(activity.getString(R.string.youtube_api_key), lastSearch().queryParameter("key"))
        assertEquals(60, activity.list().adapter!!.itemCount)
        activity.list().scrollBy(0, 100_000)
        settle()
        assertEquals("LABOUM clip 60", activity.row(59).text(R.id.tv_video_title))
        // SearchResultData.ITEMS holds all pages in order, first page first.
        assertEquals("LABOUM clip 1", SearchResultData.ITEMS[0].snippet!!.title)
        // The last page came without a next token: there is nothing more to ask for.
        waitForLoad()
        // The second scroll asked for nothing, so there are two searches in all.
        assertEquals(2, searchCount())
        assertEquals(60, activity.list().adapter!!.itemCount)
    }

    @Test
    fun sortOrderReloadsOnlyForAnotherChoice() {
        server.videos = listOf(video("a", "LABOUM old", date = "2016-01-01T00:00:00Z", views = 9),
                video("b", "LABOUM new", date = "2019-01-01T00:00:00Z", views = 1))
        val activity = startMain()
        val orderButton = activity.findViewById<TextView>(R.id.bt_order)
        assertEquals("Relevance", orderButton.text)

        orderButton.performClick()
        // Item 1 of the order dialog is date.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        waitForLoad()
        assertEquals("date", lastSearch().queryParameter("order"))
        assertEquals("Date", orderButton.text)
        // The rows come back newest first, the reverse of their order on the server.
        assertEquals(listOf("LABOUM new", "LABOUM old"), activity.rowTitles())

        // Choosing the current order again closes the dialog without a new search.
        val searches = searchCount()
        orderButton.performClick()
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        settle()
        assertFalse(latestDialog().isShowing)
        assertEquals(searches, searchCount())
    }

    @Test
    fun regionButtonSearchesKoreaAndHidesOnAKoreanAnswer() {
        server.videos = listOf(video("a", "LABOUM in Seoul", regions = setOf("KR")), video("b", "LABOUM abroad", regions = setOf("US")))
        val activity = startMain()
        val regionButton = activity.findViewById<TextView>(R.id.bt_region)
        // The first search carries no region code.
        assertNull(lastSearch().queryParameter("regionCode"))
        assertEquals(2, activity.list().adapter!!.itemCount)
        assertEquals(View.VISIBLE, regionButton.visibility)

        regionButton.performClick()
        waitForLoad()

        // The button's search adds regionCode KR, and only the video available there comes back.
        assertEquals("KR", lastSearch().queryParameter("regionCode"))
        assertEquals("Korea", regionButton.text)
        assertEquals(listOf("LABOUM in Seoul"), activity.rowTitles())
        // Once the Korean answer has arrived, the button is hidden.
        assertEquals(View.GONE, regionButton.visibility)
    }

    @Test
    fun drawerOpensClosesAndPicksACategory() {
        server.videos = listOf(video("a", "LABOUM live stage"), video("b", "LABOUM fancam"))
        val activity = startMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val navigation = activity.findViewById<View>(R.id.toolbar_ivNavigation)

        // The drawer slides as it is drawn, which Robolectric doesn't do: the test draws it.
        val slide = { settle(); drawer.computeScroll(); settle() }
        // Each tap on the navigation icon flips the drawer.
        val toggle = { navigation.performClick(); slide() }
        toggle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        toggle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        toggle()
        // Back closes an open drawer.
        activity.onBackPressed()
        slide()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        toggle()
        // Menu position 2 picks the Live category.
        activity.findViewById<RecyclerView>(R.id.rvNavigation).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitForLoad()
        slide()

        assertEquals("LABOUM live", lastSearch().queryParameter("q"))
        assertEquals("Live", activity.findViewById<TextView>(R.id.toolbar_tvTitle).text)
        assertEquals(listOf("LABOUM live stage"), activity.rowTitles())
        // Picking a category also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun aListMadeByNewInstanceSearchesItsKeyword() {
        server.videos = listOf(video("a", "LABOUM fancam"), video("b", "LABOUM live"))
        val activity = startMain()

        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.flContainerFragment, SearchListFragment.newInstance(1, "LABOUM fancam")).commitNow()
        waitForLoad()

        assertEquals("LABOUM fancam", lastSearch().queryParameter("q"))
        assertEquals(listOf("LABOUM fancam"), activity.rowTitles())
    }

    @Test
    fun categoryKeywordIsKoreanWhenTheFirstAnswerWasKorean() {
        // Answers now report the KR region.
        server.region = "KR"
        val activity = startMain()

        // Category 4 is then searched with the keyword asserted below.
        activity.replaceFragment(4)
        waitForLoad()

        assertEquals("LABOUM 직캠", lastSearch().queryParameter("q"))
    }

    @Test
    fun tappingAVideoPlaysItAndOneWithoutIdShowsAToast() {
        // The second entry has no video id.
        server.videos = listOf(video("vid42", "LABOUM Journey"), video(null, "LABOUM channel page"))
        val activity = startMain()

        activity.row(0).performClick()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        // The player is built from the captured intent, and its fragment shows the id it was
        // handed.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val fragment = player.fragmentManager.findFragmentById(R.id.youtubeplayerfragment) as YouTubePlayerFragment
        assertEquals("vid42", (fragment.view as TextView).text)

        activity.row(1).performClick()
        // Without an id no activity starts, and a toast appears instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.not_showing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedSearchClosesTheProgressDialogAndKeepsTheList() {
        server.videos = listOf(video("a", "LABOUM one"), video("b", "LABOUM two"))
        val activity = startMain()
        // The server is closed after the first load, so the next search gets no answer.
        server.close()

        activity.findViewById<View>(R.id.bt_region).performClick()
        waitForLoad()

        // The rows from before the failure stay.
        assertEquals(listOf("LABOUM one", "LABOUM two"), activity.rowTitles())
    }
}
