/*
 * Searches YouTube videos for a keyword and shows the results in a RecyclerView whose adapter
 * reads the shared SearchResultData.ITEMS list. newInstance stores the column count and keyword in
 * the arguments, and onCreate reads them back. loadSearchList fetches the first page and replaces
 * the list; it runs on the first view creation and whenever the region or order changes. The
 * scroll listener fetches later pages with the stored nextPageToken and appends them. Each request
 * shows the progress dialog and registers its subscription in compositeDisposable, which onDetach
 * clears.
 */
package dratania.kpoprank.searchlist

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import dratania.kpoprank.R
import dratania.kpoprank.api.ApiFactory
import dratania.kpoprank.common.EndlessRecyclerViewScrollListener
import dratania.kpoprank.model.SearchResultData
import dratania.kpoprank.model.YoutubeResult

class SearchListFragment : Fragment() {

    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Indexes both orders (button labels) and orderValues (the API "order" parameter), so the same
     * position in each array is meant to pair a label with its value.
     */
    private var orderIndex = 0
    /**
     * Overwritten by every response; null means there is no further page, and onLoadMore then
     * returns without a request.
     */
    private var nextPageToken : String? = null
    private var prevPageToken : String? = null
    private val orders : Array<String> by lazy {
        resources.getStringArray(R.array.order_array)
    }

    private val orderValues : Array<String> by lazy {
        resources.getStringArray(R.array.order_array_value)
    }

    /**
     * Set only in onCreate from the arguments bundle, so the fragment must be built through
     * newInstance or reading it will throw.
     */
    private lateinit var keyword : String
    private lateinit var btRegion : Button

    /**
     * Not cancelable, so the user cannot dismiss it while a request is running. It is created on
     * first use and needs an attached activity.
     */
    private val dialog : ProgressDialog by lazy {
        val pd = ProgressDialog(activity!!)
        pd.setCancelable(false)
        pd.setMessage(getString(R.string.loading))

        pd
    }
    /**
     * The adapter is given SearchResultData.ITEMS itself, so the request callbacks change that
     * list directly and then notify the adapter.
     */
    private val mAdapter : SearchListRecyclerViewAdapter by lazy {
        SearchListRecyclerViewAdapter(activity!!, SearchResultData.ITEMS, listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            keyword = it.getString("KEYWORD")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search_list, container, false)
        btRegion = view.findViewById<Button>(R.id.bt_region)

        // add banner ad.
        val adRequest = AdRequest.Builder().build()
        val mAdView = view.findViewById<AdView>(R.id.adview)
        mAdView.loadAd(adRequest)

        // The button label holds the region state. If it reads region_local, regionCode becomes
        // "KR" and the label switches to region_korea. Otherwise regionStr becomes null, which
        // leaves regionCode out of the query, and the label returns to region_local.
        btRegion.setOnClickListener {
            val curRegion  = btRegion.text.toString()
            val localStr = getString(R.string.region_local)
            val koreaStr = getString(R.string.region_korea)
            
            if(curRegion == localStr) {
                SearchResultData.regionStr = "KR"
                btRegion.text = koreaStr
            } else {
                SearchResultData.regionStr = null
                btRegion.text = localStr
            }

            // A new region changes the result set, so the list reloads from the first page.
            loadSearchList()
        }
        val orderBt = view.findViewById<Button>(R.id.bt_order)
        orderBt.text = orders[orderIndex]

        view.findViewById<Button>(R.id.bt_order).setOnClickListener {
            val ab = AlertDialog.Builder(activity)

            // The current order is pre-checked. Choosing the same entry only closes the dialog
            // without reloading.
            ab.setSingleChoiceItems(orders, orderIndex) { di, i ->
               if(orderIndex != i) {
                   orderIndex = i

                   view.findViewById<Button>(R.id.bt_order).text = orders[orderIndex]
                   loadSearchList()
               }
               di.dismiss()
            }

            ab.show()
        }


        // Set the adapter
        if (view.findViewById<RecyclerView>(R.id.list) is RecyclerView) {

            with(view.findViewById<RecyclerView>(R.id.list)) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = mAdapter

                // GridLayoutManager extends LinearLayoutManager, so this cast holds for either
                // manager chosen above.
                val lm = view.findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager

                addOnScrollListener(object : EndlessRecyclerViewScrollListener(lm){

                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                        // With no token stored, the last page is already shown.
                        if (nextPageToken == null) return
                        dialog.show()

                        // Same query as loadSearchList, plus pageToken so the API returns the page
                        // after the last one loaded.
                        val queryMap = HashMap<String, String>()
                        queryMap.put("key", getString(R.string.youtube_api_key))
                        queryMap.put("q",keyword)
                        queryMap.put("type","video")
                        queryMap.put("part", "snippet")
                        SearchResultData.regionStr?.let { queryMap.put("regionCode", it) }
                        queryMap.put("order", orderValues[orderIndex])
                        queryMap.put("maxResults", "50")

                        nextPageToken?.let { queryMap.put("pageToken", it) }

                        // item count before this page is appended
                        var curSize = 0

                        ApiFactory.create().searchList(queryMap).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        {
                                            nextPageToken = it.nextPageToken
                                            prevPageToken = it.prevPageToken
                                            // Read in onNext before addAll, so onComplete knows
                                            // where the new rows begin. For example, with 50 rows
                                            // shown and 50 arriving, curSize is 50 and the adapter
                                            // is told of 50 rows inserted at position 50.
                                            curSize = this@with.adapter.itemCount
                                            SearchResultData.ITEMS.addAll(it.items)
                                        },
                                        {
                                            // On failure no rows are added and the adapter is not
                                            // notified; only the dialog is closed.
                                            it.printStackTrace()
                                            dialog.dismiss()
                                        },
                                        {
                                            mAdapter.notifyItemRangeInserted(curSize, SearchResultData.ITEMS.size - curSize)
                                            dialog.dismiss()
                                        },
                                        {
                                            // Registering the subscription lets onDetach dispose
                                            // it, so no callback runs after the fragment leaves
                                            // its activity.
                                            compositeDisposable.add(it)
                                        }

                                )
                    }
                })
            }

            // Runs only after the adapter and scroll listener are attached, so the first page has
            // a list to fill.
            loadSearchList()
        }
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the callback interface; any other host makes attach
        // fail with a RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Disposes pending requests whose callbacks would otherwise touch the view, the dialog or
        // the button.
        compositeDisposable.clear()
    }

    /**
     * Fetches the first page, with no pageToken, and replaces the whole list. It also updates the
     * total count label and the region button's visibility.
     */
    private fun loadSearchList() {
        dialog.show()

        val queryMap = HashMap<String, String>()
        queryMap.put("key", getString(R.string.youtube_api_key))
        queryMap.put("q",keyword)
        queryMap.put("type","video")
        queryMap.put("part", "snippet")
        SearchResultData.regionStr?.let { queryMap.put("regionCode", it) }
        queryMap.put("order", orderValues[orderIndex])
        queryMap.put("maxResults", "50")

        ApiFactory.create().searchList(queryMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            nextPageToken = it.nextPageToken
                            prevPageToken = it.prevPageToken
                            // pageInfo may be missing; when it is present, its totalResults is
                            // shown as the count text.
                            it.pageInfo?.run {
                                view!!.findViewById<TextView>(R.id.tv_total_cnt).text = "count : $totalResults"
                            }

                            // Records the region from the first response only; later responses
                            // never overwrite it.
                            if(SearchResultData.originalRegion == null) {
                                SearchResultData.originalRegion = it.regionCode
                            }

                            // When the response region is already "KR", the region toggle is
                            // hidden.
                            if (it.regionCode == "KR") {
                                btRegion.visibility = View.GONE
                            } else {
                                btRegion.visibility = View.VISIBLE
                            }

                            // Clearing before adding makes a reload replace the old rows instead
                            // of appending to them. The full refresh in onComplete then redraws
                            // every row.
                            SearchResultData.ITEMS.clear()
                            SearchResultData.ITEMS.addAll(it.items)
                        },
                        {
                            it.printStackTrace()
                            dialog.dismiss()
                        },
                        {
                            dialog.dismiss()
                            mAdapter.notifyDataSetChanged()
                        },
                        {
                            compositeDisposable.add(it)
                        }

                )
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: YoutubeResult.Item?)
    }

    companion object {        
        const val ARG_COLUMN_COUNT = "column-count"
        
        /**
         * Packs the values under the same keys that onCreate reads: ARG_COLUMN_COUNT and
         * "KEYWORD".
         */
        @JvmStatic
        fun newInstance(columnCount: Int, keyword: String) =
                SearchListFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                        putString("KEYWORD", keyword)
                    }
                }
    }
}
