package dratania.kpoprank

import android.app.Dialog
import android.os.Looper

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper until condition holds: the app's requests run on other threads and post
 * their answers back to it.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the latest progress dialog, shown by every request, is dismissed. */
fun waitForLoad() = waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
