package dratania.kpoprank

import android.app.Dialog
import android.os.Looper

import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import dratania.kpoprank.model.SearchResultData
import dratania.kpoprank.server.ReplacementApiServer

/** Starts each test with the replacement of both web APIs and no search state left by another. */
abstract class AppTest {
    protected val server = ReplacementApiServer()

    @Before
    fun resetSearchData() {
        SearchResultData.ITEMS.clear()
        SearchResultData.regionStr = null
        SearchResultData.originalRegion = null
    }

    @After
    fun closeServer() = server.close()

    protected fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForLoad()
        return activity
    }
}

/**
 * Runs the main looper until condition holds: the app's requests run on other threads and post
 * their answers back to it.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    shadowOf(Looper.getMainLooper()).idle()
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits until the latest progress dialog, shown by every request, is dismissed. */
fun waitForLoad() = waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
