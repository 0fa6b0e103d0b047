/*
 * Robolectric tests of the photo grid, which merges two Tumblr tags, and of the detail page that
 * saves or shares a picture for download credits. Each test fills the ReplacementApiServer with
 * posts, drives the activities through their views and runs the main looper until the progress
 * dialog closes. Credits sit in the app's shared preferences, which the tests write and read
 * directly.
 */
package dratania.kpoprank

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

import dratania.kpoprank.detail.DetailActivity
import dratania.kpoprank.photo.PhotoFragment
import dratania.kpoprank.photo.adapter.TumblrAdapter
import dratania.kpoprank.searchlist.SearchListFragment
import dratania.kpoprank.server.ReplacementApiServer.Photo
import dratania.kpoprank.server.ReplacementApiServer.Post

@RunWith(RobolectricTestRunner::class)
class PhotoJobsTest : AppTest() {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each post is tagged with tag and kpop. Its photos are 640 wide and 480 plus their index
     * high, and their bytes hold the post's timestamp and index, which the share test reads back.
     */
    private fun post(tag: String, timestamp: Long, photos: Int) = Post("blog$timestamp", timestamp, listOf(tag, "kpop"),
            (0 until photos).map { Photo(640, 480 + it, "photo $timestamp $it".toByteArray()) })

    /**
     * The server serves a photo at /photos/post-photo, where post is the post's index in
     * server.posts, not its timestamp.
     */
    private fun photoUrl(post: Int, photo: Int) = server.url("/photos/$post-$photo")

    /**
     * The toolbar's change-type button swaps the video list for the photo grid, whose first load
     * must finish before the grid is read.
     */
    private fun startPhotos(): MainActivity {
        val activity = startMain()
        activity.findViewById<ImageView>(R.id.toolbar_change_type).performClick()
        waitForLoad()
        return activity
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.recycler_view)

    private fun MainActivity.gridUrls() = (grid().adapter as TumblrAdapter).let { adapter ->
        (0 until adapter.itemCount).map { adapter.getItem(it).url }
    }

    /**
     * commit writes synchronously, so the activity reads the new count. credits returns -1 when
     * none is stored.
     */
    private fun setCredits(count: Int) =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putInt("CAN_DOWNLOAD_COUNT", count).commit()

    private fun credits() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getInt("CAN_DOWNLOAD_COUNT", -1)

    private fun openDetail(url: String): DetailActivity = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).putExtra("url", url)).setup().get()

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Taps share and returns the intent that the chooser offers to other apps. */
    private fun DetailActivity.share(): Intent {
        findViewById<TextView>(R.id.bt_share).performClick()
        // The chooser may start only after the picture's download answers on another thread, so
        // the main looper runs until an activity is queued.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        // The started activity is the chooser, and the share intent itself travels in its
        // EXTRA_INTENT.
        return shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    private fun DetailActivity.count() = findViewById<TextView>(R.id.tv_can_used_count).text.toString()

    @Test
    fun photoGridMergesBothTagsPairByPairAndTogglesBack() {
        // Indices 0 to 6. The 950 post has no photos, and the post tagged other matches neither
        // search.
        server.posts = listOf(post("laboum", 1000, 2), post("laboum", 950, 0), post("laboum", 800, 1),
                post("라붐", 900, 1), post("라붐", 850, 1), post("라붐", 600, 1), post("other", 990, 1))
        val activity = startPhotos()

        // One tagged request goes out per tag, each carrying the Tumblr key from the app's string
        // resources.
        val tagged = server.requests.filter { it.encodedPath() == "/v2/tagged" }
        assertEquals(setOf("laboum", "라붐"), tagged.map { it.queryParameter("tag") }.toSet())
        assertEquals(activity.getString(R.string.tumblr_api_key), tagged[0].queryParameter("api_key"))
        // Pairs (1000, 900) and (800, 850): the newer post's photos first; 600 has no partner.
        assertEquals(listOf(photoUrl(0, 0), photoUrl(0, 1), photoUrl(3, 0), photoUrl(4, 0), photoUrl(2, 0)), activity.gridUrls())
        // The adapter keeps the timestamp of the last post it appended, here 800 from the second
        // pair.
        assertEquals(800L, (activity.grid().adapter as TumblrAdapter).timeStamp)
        assertEquals(3, (activity.grid().layoutManager as GridLayoutManager).spanCount)
        val changeType = activity.findViewById<ImageView>(R.id.toolbar_change_type)
        // While photos show, the button offers videos, and its icon swaps back after the toggle.
        assertEquals(R.drawable.ic_movie_creation_white_24dp, shadowOf(changeType.drawable).createdFromResId)

        changeType.performClick()
        waitForLoad()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.flContainerFragment) is SearchListFragment)
        assertEquals(R.drawable.ic_photo_white_24dp, shadowOf(changeType.drawable).createdFromResId)
    }

    @Test
    fun failedPhotoSearchesCloseTheProgressDialog() {
        val activity = startMain()
        // The server is closed before the switch, so both tag searches get no answer.
        server.close()

        activity.findViewById<ImageView>(R.id.toolbar_change_type).performClick()
        waitForLoad()
        (activity.supportFragmentManager.findFragmentById(R.id.flContainerFragment) as PhotoFragment).searchTag("solo")
        waitForLoad()

        assertEquals(0, activity.gridUrls().size)
    }

    @Test
    fun leavingThePhotosMidSearchClosesTheirProgressDialog() {
        server.posts = listOf(post("laboum", 1000, 1), post("라붐", 900, 1))
        // Holds the tagged answers back, so the photo search is still running when the test leaves
        // it.
        server.taggedDelayMillis = 2_000
        val activity = startMain()
        val changeType = activity.findViewById<ImageView>(R.id.toolbar_change_type)
        changeType.performClick()
        // idle runs only the tasks already due, so the dialog is up while the answer is pending.
        shadowOf(Looper.getMainLooper()).idle()
        val photoDialog = latestDialog()
        assertTrue(photoDialog.isShowing)

        changeType.performClick()
        // waitForLoad watches only the newest dialog, so the photo search's dialog is kept and
        // checked on its own.
        waitForLoad()

        assertFalse(photoDialog.isShowing)
    }

    @Test
    fun singleTagSearchSkipsPostsWithoutPhotosAndKeepsTheLastTimestamp() {
        server.posts = listOf(post("solo", 500, 1), post("solo", 400, 0), post("solo", 300, 2))
        val activity = startPhotos()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.flContainerFragment) as PhotoFragment
        // The tag search made at start may already have filled the grid, so only what this search
        // appends is compared.
        val before = activity.gridUrls().size

        fragment.searchTag("solo")
        waitForLoad()

        assertEquals(listOf(photoUrl(0, 0), photoUrl(2, 0), photoUrl(2, 1)), activity.gridUrls().drop(before))
        // 300 is the oldest post appended and the last in order.
        assertEquals(300L, (activity.grid().adapter as TumblrAdapter).timeStamp)
    }

    @Test
    fun scrollingTheGridToTheEndAppendsOlderPhotos() {
        // 50 posts alternate by tag. laboum sits at even indices from 2000 down by 10, and the
        // other tag sits at odd indices from 1995 down by 10, one photo each.
        server.posts = (0 until 25).flatMap { listOf(post("laboum", 2000L - 10 * it, 1), post("라붐", 1995L - 10 * it, 1)) }
        val activity = startPhotos()
        // The first load fills 40 cells with 20 pairs, from (2000, 1995) down to (1810, 1805).
        assertEquals(40, activity.gridUrls().size)

        activity.grid().scrollBy(0, 100_000)
        waitForLoad()

        val next = server.requests.filter { it.encodedPath() == "/v2/tagged" }.drop(2)
        // Both tags resume before 1805, the timestamp of the last post the first load appended.
        assertEquals(listOf("1805", "1805"), next.map { it.queryParameter("before") })
        assertEquals(50, activity.gridUrls().size)
        // Index 40 is the laboum post at 1800. It is newer than its partner at 1795, so its photo
        // comes first among those appended.
        assertEquals(photoUrl(40, 0), activity.gridUrls()[40])
    }

    @Test
    fun tappingAPhotoOpensItsDetailWithTheCredits() {
        server.posts = listOf(post("laboum", 1000, 2), post("라붐", 900, 1))
        val activity = startPhotos()
        // Set after the grid has loaded; the detail page reads it when it starts.
        setCredits(0)

        activity.grid().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(photoUrl(0, 1), intent.getStringExtra("url"))
        // Robolectric does not launch the captured intent, so the test builds the detail page from
        // it.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

        assertEquals("count : 0", detail.count())
        // With no credits, both buttons start disabled.
        assertFalse(detail.findViewById<TextView>(R.id.bt_save).isEnabled)
        assertFalse(detail.findViewById<TextView>(R.id.bt_share).isEnabled)
        waitFor { server.requests.any { it.encodedPath() == "/photos/0-1" } }
    }

    @Test
    fun saveEnqueuesADownloadAndSpendsACreditUntilNoneAreLeft() {
        server.posts = listOf(post("laboum", 1000, 1))
        setCredits(1)
        grantStorage()
        val detail = openDetail(photoUrl(0, 0))
        assertEquals("count : 1", detail.count())

        detail.findViewById<TextView>(R.id.bt_save).performClick()

        val downloads = shadowOf(detail.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // The file lands in the Download folder under the url's last path segment, and the
        // notification stays after completion.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(photoUrl(0, 0)), request.uri)
        assertTrue(request.destination.toString().endsWith("/Download/0-0"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("count : 0", detail.count())
        assertEquals(0, credits())

        // A tap with no credits left enqueues nothing and shows the wait toast.
        detail.findViewById<TextView>(R.id.bt_save).performClick()
        assertEquals(1, downloads.requestCount)
        assertEquals(detail.getString(R.string.wait_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWithoutPermissionAsksForItAndADenialOffersTheSettings() {
        setCredits(2)
        // There is no grantStorage here, so save has to ask for the permission.
        val detail = openDetail(photoUrl(0, 0))

        detail.findViewById<TextView>(R.id.bt_save).performClick()
        val asked = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Drains any started activity, so the later peek sees only what the dialog's button
        // starts.
        shadowOf(detail).nextStartedActivity

        // Robolectric answers no permission request, so the test delivers the denial itself.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = latestDialog() as AlertDialog
        assertEquals(detail.getString(R.string.need_permission), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }

        val settings = shadowOf(detail).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The positive button opens this app's details page in the system settings.
        assertEquals("package:" + detail.packageName, settings.dataString)
        assertEquals(2, credits())
    }

    @Test
    fun shareDownloadsThePictureScansItAndSharesTheFile() {
        server.posts = listOf(post("laboum", 1000, 2))
        setCredits(3)
        grantStorage()
        // On a device the public folders lie in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val detail = openDetail(photoUrl(0, 1))

        val shared = detail.share()
        assertEquals("image/*", shared.type)
        // The picture is shared through a content Uri, with a read grant for the receiving app.
        val stream = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the Uri returns the exact bytes the server served for this photo.
        assertArrayEquals("photo 1000 1".toByteArray(), detail.contentResolver.openInputStream(stream)!!.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().any { it.endsWith("/Download/0-1") })
        // Sharing spends one credit, 3 down to 2.
        assertEquals(2, credits())
    }

    @Test
    fun shareFallsBackToTheUrlWhenTheDownloadFails() {
        setCredits(2)
        grantStorage()
        // No post was set, so index 7 names a photo the server cannot find.
        val missing = photoUrl(7, 0)
        val detail = openDetail(missing)

        val shared = detail.share()
        assertEquals("text/plain", shared.type)
        assertEquals(missing, shared.getStringExtra(Intent.EXTRA_TEXT))

        // No answer at all: the network is down.
        server.close()
        assertEquals(missing, detail.share().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aRewardSetsTheCreditsAndTheTappedSaveGoesOn() {
        server.posts = listOf(post("laboum", 1000, 1))
        setCredits(0)
        grantStorage()
        val detail = openDetail(photoUrl(0, 0))
        // MobileAds hands out one ad per process, so this is the object whose listener the detail
        // page registered.
        val ad = MobileAds.getRewardedVideoAdInstance(detail)
        val downloads = shadowOf(detail.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

        // Test code plays the ad service: an ad loads, the user taps save and watches it.
        ad.rewardedVideoAdListener!!.onRewardedVideoAdLoaded()
        detail.findViewById<TextView>(R.id.bt_save).performClick()
        // With no credits, the tapped save waits instead of downloading.
        assertEquals(0, downloads.requestCount)
        ad.rewardedVideoAdListener!!.onRewarded(object : RewardItem {})

        // After the reward the held save has run, and the stored count reads 4.
        assertEquals(1, downloads.requestCount)
        assertEquals("count : 4", detail.count())
        assertEquals(4, credits())
        assertNull(shadowOf(detail).nextStartedActivity)
    }
}
