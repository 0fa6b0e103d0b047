/*
 * Hosts a drawer screen that swaps a SearchListFragment or a PhotoFragment into one container and
 * a LeftMenuFragment into the drawer container. Choosing a list item stores it in selectItem. It
 * then either shows a preloaded interstitial ad or, when none is loaded, opens PlayerActivity at
 * once. When the ad closes, the listener requests a new ad and then opens the player with the
 * stored item. Search keywords come from string resources: the default keyword plus, for positions
 * above zero, an entry from a region-dependent array.
 */
package dratania.kpoprank

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_main.*

import dratania.kpoprank.leftmenu.LeftMenuFragment
import dratania.kpoprank.model.SearchResultData
import dratania.kpoprank.model.YoutubeResult
import dratania.kpoprank.photo.PhotoFragment
import dratania.kpoprank.player.PlayerActivity
import dratania.kpoprank.searchlist.SearchListFragment

class MainActivity : AppCompatActivity(), SearchListFragment.OnListFragmentInteractionListener {

    /**
     * These are lazy because an Activity's resources cannot be read while its fields are
     * initialised; they are first read in replaceFragment.
     */
    private val DEFAULT_KEYWORD by lazy { resources.getString(R.string.default_search_keyword) }
    private val searchKeywordLocalList by lazy { resources.getStringArray(R.array.search_keyword_locale_list) }
    private val searchKeywordKoreaList by lazy { resources.getStringArray(R.array.search_keyword_korea_list) }
    /**
     * This is indexed by the same position as the two keyword arrays, so each array needs more
     * than position entries.
     */
    private val leftMenuList by lazy { resources.getStringArray(R.array.left_menu_list) }

    /**
     * Keeps the chosen item between the click and goPlayActivity, which may run only after the
     * interstitial is closed.
     */
    private var selectItem: YoutubeResult.Item? = null


    /**
     * A null item leaves the earlier selection in place, and the ad or player path still runs with
     * whatever selectItem holds.
     */
    override fun onListFragmentInteraction(item: YoutubeResult.Item?) {
        item?.let {
            selectItem = it
        }
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
            goPlayActivity()
        }
    }

    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.full_ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object: AdListener() {

            override fun onAdLoaded() {
                Log.d("jis", "onAdLoaded")
                // Code to be executed when an ad finishes loading.
            }

            // Requests a new ad immediately after each failed load.
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("jis", "onAdFailedToLoad>> $errorCode")
                // Code to be executed when an ad request fails.
                mInterstitialAd.loadAd(AdRequest.Builder().build())

            }

            override fun onAdOpened() {
                Log.d("jis", "onAdOpened")
                // Code to be executed when the ad is displayed.
            }

            override fun onAdLeftApplication() {
                Log.d("jis", "onAdLeftApplication")
                // Code to be executed when the user has left the app.
            }

            // This is the only ad callback that leads to the player: a fresh ad is requested
            // first, then goPlayActivity reads the stored selectItem.
            override fun onAdClosed() {
                Log.d("jis", "onAdClosed")
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                goPlayActivity()
            }
        }

        // The drawer is opened and closed by the toolbar_ivNavigation click handler rather than by
        // a navigation icon.
        toolbar.navigationIcon = null
        setSupportActionBar(toolbar)


        toolbar_ivNavigation.setOnClickListener {
            openCloseDrawer()
        }

        // The toggle is registered as the drawer listener, and syncState aligns it with whether
        // the drawer is currently open.
        val toggle = ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                null,  /* no Toolbar */
                R.string.navigation_drawer_open,  /* "open drawer" description */
                R.string.navigation_drawer_close  /* "close drawer" description */
        )

        drawerLayout.setDrawerListener(toggle)
        toggle.syncState()

        // Starts at position 0, which means the default keyword with no suffix.
        replaceFragment(0)

        replaceNavigationFragment()

        // isSelected is the mode flag. When selected, PhotoFragment is shown with a movie icon;
        // when unselected, the position-0 search list is restored with a photo icon.
        toolbar_change_type.setOnClickListener {
            it.isSelected = !it.isSelected
            Log.d("jis", "toolbar_change_type >> ${it.isSelected}")
            if (it.isSelected) {
                toolbar_change_type.setImageResource(R.drawable.ic_movie_creation_white_24dp)
                supportFragmentManager.beginTransaction().replace(R.id.flContainerFragment, PhotoFragment(), "PhotoFragment").commit()
            } else {
                toolbar_change_type.setImageResource(R.drawable.ic_photo_white_24dp)
                replaceFragment(0)
            }
            closeNavigationDrawer()
        }


    }

    private fun goPlayActivity() {
        // Only items whose id carries a videoId open the player, passed as the "ID" extra; any
        // other item shows a toast.
        if (selectItem!!.id?.videoId != null) {
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("ID", selectItem?.id?.videoId)
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.not_showing, Toast.LENGTH_SHORT).show()
        }

    }

    fun replaceNavigationFragment() {
        val leftMenuFragment = LeftMenuFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.flContainerNavigationMenu, leftMenuFragment, "LeftMenuFragment").commit()
    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already shut.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavigationDrawer()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Resets the icon to the photo image without changing the button's isSelected state.
     */
    fun showPhotoIcon() {
        toolbar_change_type.setImageResource(R.drawable.ic_photo_white_24dp)
    }

    /**
     * Example: position 0 gives DEFAULT_KEYWORD with the title leftMenuList[0]. Position 3 with
     * originalRegion null or "KR" gives DEFAULT_KEYWORD + " " + searchKeywordKoreaList[3]; any
     * other region uses searchKeywordLocalList[3]. A position outside an array's range throws on
     * lookup.
     */
    fun replaceFragment(position: Int) {
        val fragment = SearchListFragment()
        var keyword = DEFAULT_KEYWORD
        if (position > 0) {
            // An unknown region falls back to the Korean keyword list
            if ((SearchResultData.originalRegion ?: "KR") == "KR") {
                keyword += " ${searchKeywordKoreaList[position]}"
            } else {
                keyword += " ${searchKeywordLocalList[position]}"
            }
        }

        setToolbarTitle(leftMenuList[position])
        replaceFragment(fragment, keyword)
    }

    /**
     * The keyword serves both as the fragment's "KEYWORD" argument and as its transaction tag;
     * both parameters must be non-null or the !! checks throw.
     */
    fun replaceFragment(fragment: Fragment?, tag: String?) {
        fragment!!
        val bundle = Bundle()
        bundle.putString("KEYWORD", tag!!)
        fragment.arguments = bundle

        // commit() only schedules the replacement, and the drawer is closed right after scheduling
        // it.
        supportFragmentManager.beginTransaction().replace(R.id.flContainerFragment, fragment, tag).commit()
        closeNavigationDrawer()
    }

    fun setToolbarTitle(title: String?) {
        toolbar_tvTitle.text = title
    }

    private fun openCloseDrawer() {
        // Toggles the left-edge drawer for the toolbar button.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT)
        } else {
            drawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    /**
     * Called after every list replacement, on mode switches and on back press; it calls
     * closeDrawer only when the drawer is open.
     */
    fun closeNavigationDrawer() {
        drawerLayout.let {
            if (it.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT)
            }
        }
    }

}
