package dratania.kpoprank.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page once, when a scroll down brings the last visible row within
 * VISIBLE_THRESHOLD rows of the end. The next request waits until the list's size changes.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager)
    : RecyclerView.OnScrollListener() {

    private var page = 0
    private var previousTotalItemCount = 0
    private var loading = false

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        if (totalItemCount != previousTotalItemCount) {
            // A smaller list was reloaded from its start.
            if (totalItemCount < previousTotalItemCount) page = 0
            previousTotalItemCount = totalItemCount
            loading = false
        }
        if (!loading && dy > 0 &&
                layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true
            onLoadMore(++page, totalItemCount, view)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)

    companion object {
        const val VISIBLE_THRESHOLD = 5
    }
}
