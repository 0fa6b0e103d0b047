/*
 * Shows a three-column grid of Tumblr photos found by tag, loads older results as the user
 * scrolls, and opens a tapped photo in DetailActivity, sometimes after an interstitial ad.
 * onCreateView picks the search text and calls initView, which wires the adapter, scroll listener
 * and ad and then runs the first searchTag. Each searchTag shows the progress dialog and queries
 * by tag, with "before" set to the adapter's timeStamp. It appends original-size photos to the
 * adapter and stores a new timestamp, so the next call continues from there. Subscriptions are
 * kept in compositeDisposable and cleared when the view is destroyed.
 */
package dratania.kpoprank.photo

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import dratania.kpoprank.R
import dratania.kpoprank.api.ApiFactory
import dratania.kpoprank.common.EndlessRecyclerViewScrollListener
import dratania.kpoprank.detail.DetailActivity
import dratania.kpoprank.model.TumblrData
import dratania.kpoprank.photo.adapter.TumblrAdapter

class PhotoFragment : Fragment() {

    /**
     * Assigned in onCreateView before initView reads it.
     */
    lateinit private var rv: RecyclerView
    /**
     * The dialog cannot be cancelled, so it stays until a stream ends or the view goes.
     */
    private val dialog: ProgressDialog by lazy {
        val progressDialog = ProgressDialog(context)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog
    }
    /**
     * The fragment holds this, so its items and timeStamp outlive a destroyed view and carry over
     * to the next one.
     */
    private val mTumblrAdapter: TumblrAdapter by lazy { TumblrAdapter() }
    /**
     * Shared with onScrollListener, which needs the same manager that lays out the grid.
     */
    private val layoutManager: GridLayoutManager by lazy { GridLayoutManager(context, 3) }
    /**
     * Either a single tag or two tags joined by "|", which searchTag splits.
     */
    lateinit private var searchText : String
    private val compositeDisposable = CompositeDisposable()
    /**
     * Set by a tap and read by startPhotoDetailActivity, either right away or after the ad closes.
     */
    private var selectedPicUrl : String? = null
    lateinit private var photoDetailAd: InterstitialAd

    /**
     * The page arguments are ignored: each load repeats the same search, and the adapter's
     * timeStamp sent as "before" makes it return the next, older page.
     */
    private val onScrollListener: EndlessRecyclerViewScrollListener by lazy {
        object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                searchTag(searchText)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_photo, container, false)

        // If this lookup throws, searchText stays uninitialized and the check below falls back to
        // the first entry of the locale list.
        try {
            searchText = resources.getString(R.string.tumblr_search_keyword)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if(!::searchText.isInitialized ) searchText = resources.getStringArray(R.array.search_keyword_locale_list)[0]


        rv = rootView.findViewById(R.id.recycler_view)
        val adRequest = AdRequest.Builder().build()
        rootView.findViewById<AdView>(R.id.adview).loadAd(adRequest)
        initView()
        return rootView
    }

    private fun initView() {

        // Receives the tapped position. When an ad is ready it is shown and the detail screen
        // opens from onAdClosed; otherwise the screen opens at once.
        mTumblrAdapter.onClickFunc = {
            Log.d("jis", "======== url ========= \n${mTumblrAdapter.getItem(it).url}\n" +
                    "----- w : ${mTumblrAdapter.getItem(it).width} / h : ${mTumblrAdapter.getItem(it).height}")

            selectedPicUrl = mTumblrAdapter.getItem(it).url

            if(photoDetailAd.isLoaded)
                photoDetailAd.show()
            else startPhotoDetailActivity()

        }
        rv.addOnScrollListener(onScrollListener)
        rv.layoutManager = layoutManager
        rv.adapter = mTumblrAdapter

        photoDetailAd = InterstitialAd(context)
        photoDetailAd.adUnitId = getString(R.string.photo_full_ad_unit_id)
        photoDetailAd.loadAd(AdRequest.Builder().build())
        // A failed load asks for a new ad straight away. Closing the ad loads the next one and
        // then opens the photo chosen by the tap.
        photoDetailAd.adListener = object: AdListener() {
            override fun onAdLoaded() { Log.d("jis", "onAdLoaded") }
            override fun onAdFailedToLoad(errorCode : Int) {
                Log.d("jis", "onAdFailedToLoad>> $errorCode")
                photoDetailAd.loadAd(AdRequest.Builder().build())
            }
            override fun onAdOpened() { Log.d("jis", "onAdOpened") }
            override fun onAdLeftApplication() { Log.d("jis", "onAdLeftApplication") }
            override fun onAdClosed() {
                Log.d("jis", "onAdClosed")
                photoDetailAd.loadAd(AdRequest.Builder().build())
                startPhotoDetailActivity()
            }
        }

        // First page: the adapter's timeStamp is still null at this point on a fresh fragment, so
        // no "before" is sent.
        searchTag(searchText)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The search starts again with the next view, in initView.
        compositeDisposable.clear()
        if(dialog.isShowing) dialog.dismiss()
    }

    /**
     * Does nothing while no photo has been tapped; otherwise passes the URL under the "url" extra.
     */
    private fun startPhotoDetailActivity(){
        selectedPicUrl?.run {
            val detailIntent = Intent(context, DetailActivity::class.java)
            detailIntent.putExtra("url", this)
            startActivity(detailIntent)
        }
    }

    /**
     * Builds the same request as searchTag's single-tag branch but returns the stream
     * unsubscribed, keeping only posts with at least one photo, so the caller can zip two tags.
     */
    private fun searchTags (text:String) : Observable<TumblrData.BlogInfo>{
        val searchData = hashMapOf<String, String>()
        searchData.put("type", "photo")
        // Both tags in a zip get the same "before" value, taken from the adapter when the call is
        // made.
        mTumblrAdapter.timeStamp?.let{ searchData.put("before", "$it")}
        searchData.put("tag", text)
        searchData.put("api_key", getString(R.string.tumblr_api_key))
        Log.d("jis", "data ======\n${searchData.filterKeys { it != "api_key" }}")

        return ApiFactory.createTumblr().searchTumblrTagged(searchData)
                .flatMap { Observable.fromIterable(it.response) }
                .filter({ it.photos.size > 0 })
    }

    fun searchTag (text: String) {

        // Dismissed by the error or completion handler below, or by onDestroyView.
        dialog.show()

        // Two tags separated by "|" are searched together and their photos merged
        val txt = text.split("|")
        if(txt.size > 1){

            val searchData = hashMapOf<String, String>()
            searchData.put("type", "photo")
            mTumblrAdapter.timeStamp?.let{ searchData.put("before", "$it")}
            searchData.put("tag", txt[0])
            searchData.put("api_key", getString(R.string.tumblr_api_key))
            Log.d("jis", "data ======\n${searchData.filterKeys { it != "api_key" }}")
            // zip pairs the i-th post of one tag with the i-th post of the other and stops with
            // the shorter stream, so if a returns 20 posts and b returns 15, only 15 pairs come
            // out.
            compositeDisposable.add(Observable.zip(searchTags(txt[0]), searchTags(txt[1]),
                    BiFunction { f: TumblrData.BlogInfo, s: TumblrData.BlogInfo ->

                        val photoInfoArr = arrayListOf<TumblrData.PhotoInfo>()
                        val timestamp : Long

                        // The older timestamp of the pair is kept and the newer post's photos go
                        // first. With f at 200 and s at 150, the timestamp is 150 and f's photos
                        // lead.
                        if(f.timestamp > s.timestamp ){
                            timestamp = s.timestamp
                            // A photo without originalSize throws here, which ends the stream
                            // through the error handler.
                            f.photos.forEach { photoInfoArr.add(it.originalSize!!) }
                            s.photos.forEach { photoInfoArr.add(it.originalSize!!) }
                        } else {
                            timestamp = f.timestamp
                            s.photos.forEach { photoInfoArr.add(it.originalSize!!) }
                            f.photos.forEach { photoInfoArr.add(it.originalSize!!) }
                        }

                        Pair(timestamp, photoInfoArr)
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        it.let {
                            // Each pair overwrites the previous value, so after the stream the
                            // adapter holds the last pair's timestamp, sent as "before" on the
                            // next page.
                            if(it.second.size > 0) mTumblrAdapter.timeStamp = it.first
                            else mTumblrAdapter.timeStamp = null
                            it.second.forEach { mTumblrAdapter.add(it) }
                        }
                    },
                            {
                                // The dialog closes and the grid refreshes, so photos added before
                                // the failure still appear.
                                it.printStackTrace()
                                if(dialog.isShowing) dialog.dismiss()
                                mTumblrAdapter.notifyDataSetChanged()
                            },
                            {
                                // The dialog closes and the grid refreshes only when the stream
                                // ends, so photos added during the stream appear all at once.
                                if(dialog.isShowing) dialog.dismiss()
                                Log.d("jis", "mTumblrAdapter.itemCount > ${mTumblrAdapter.itemCount}");
                                mTumblrAdapter.notifyDataSetChanged()
                            }))
        } else {
            val searchData = hashMapOf<String, String>()
            searchData.put("type", "photo")
            mTumblrAdapter.timeStamp?.let{ searchData.put("before", "$it")}
            searchData.put("tag", text)
            searchData.put("api_key", getString(R.string.tumblr_api_key))
            Log.d("jis", "data ======\n${searchData.filterKeys { it != "api_key" }}")
            // Same flow with one tag: each post's photos are appended as it arrives.
            compositeDisposable.add(ApiFactory.createTumblr().searchTumblrTagged(searchData)
                    .flatMap { Observable.fromIterable(it.response) }
                    .filter({ it.photos.size > 0 })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        it.let {
                            var cnt = 0
                            it.photos.forEach {
                                cnt++
                                mTumblrAdapter.add(it.originalSize!!)
                            }
                            Log.d("jis", "first cnt >> $cnt")

                            // Every post that gets this far updates timeStamp, so the last post
                            // emitted sets "before" for the next scroll load.
                            if(cnt > 0 ) {
                                Log.d("jis", "cnt >> $cnt")
                                mTumblrAdapter.timeStamp = it.timestamp
                            }
                            else mTumblrAdapter.timeStamp = null
                        }

                    },
                            {
                                it.printStackTrace()
                                if(dialog.isShowing) dialog.dismiss()
                                mTumblrAdapter.notifyDataSetChanged()
                            },
                            {
                                // As in the two-tag branch, the grid is refreshed once, when the
                                // stream completes.
                                if(dialog.isShowing) dialog.dismiss()
                                Log.d("jis", "mTumblrAdapter.itemCount > ${mTumblrAdapter.itemCount}");
                                mTumblrAdapter.notifyDataSetChanged()
                            })
                )

            }
    }
}
