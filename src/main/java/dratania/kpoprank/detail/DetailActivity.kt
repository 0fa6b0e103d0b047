/*
 * Shows one image from the "url" intent extra and lets the user save or share it, spending one
 * unit of a download count that is kept in SharedPreferences. Save and share first check the
 * storage-write permission, then go through checkRewardAndSave or checkRewardAndShare. These
 * either spend a unit or, when the count is zero and a rewarded video is loaded, show the ad.
 * isSaveButtonClick records which button started the flow, so the permission result and the reward
 * callback resume the same action. Saving hands the URL to DownloadManager; sharing downloads
 * through Retrofit and shares the file, or falls back to sharing the link.
 */
package dratania.kpoprank.detail

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v4.widget.CircularProgressDrawable
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_detail.*

import dratania.kpopphoto.common.PermissionsChecker
import dratania.kpoprank.R
import dratania.kpoprank.api.ApiFactory
import dratania.kpoprank.common.CommonUtils
import dratania.kpoprank.common.PhotoMediaScanner

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val TAG = "jis"

class DetailActivity : AppCompatActivity() {
    /**
     * Preferences key under which the remaining count is stored; every spend writes the new value
     * back here with commit().
     */
    private val CAN_DOWNLOAD_COUNT = "CAN_DOWNLOAD_COUNT"
    /**
     * Request code shared by both buttons, so onRequestPermissionsResult relies on
     * isSaveButtonClick to tell them apart.
     */
    private val REQUEST_PERMISSION_WRITE_STORAGE = 10000

    private lateinit var url: String
    /**
     * In-memory copy of the stored count, loaded in onCreate and decremented on each save or
     * share.
     */
    private var downloadCount: Int = 0
    private lateinit var mRewardedVideoAd: RewardedVideoAd
    /**
     * Set before the permission check, so it still holds the user's choice when an asynchronous
     * permission result or ad reward arrives later.
     */
    private var isSaveButtonClick = false

    /**
     * Spinner used as the Glide placeholder; it is started when first built, so it animates while
     * the image loads.
     */
    val circularProgressDrawable : CircularProgressDrawable by lazy {
        val cpd = CircularProgressDrawable(this)
        cpd.strokeWidth = 5f
        cpd.centerRadius = 30f
        cpd.start()
        cpd
    }

    /**
     * Private preferences file named after the package, created on first access.
     */
    private val preferences : SharedPreferences by lazy {
        getSharedPreferences(packageName, Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // With a zero count both buttons start disabled; onRewardedVideoAdLoaded enables them so a
        // tap can show the ad.
        downloadCount = preferences.getInt(CAN_DOWNLOAD_COUNT, 0)
        if (downloadCount > 0) {
            bt_save.isEnabled = true
            bt_share.isEnabled = true
        } else {
            bt_save.isEnabled = false
            bt_share.isEnabled = false
        }
        tv_can_used_count.text = "count : $downloadCount"

        // url is lateinit and is also read by both download paths, so this extra must be present.
        url = intent.getStringExtra("url")
        Log.d(TAG, "url > $url")

        // Overriding to the device size keeps the decoded bitmap no larger than the screen.
        val w = CommonUtils.getDeviceWidth(this)
        val h = CommonUtils.getDeviceHeight(this)
        Glide.with(this)
                .load(url)
                .apply(RequestOptions().centerInside().override(w, h).placeholder(circularProgressDrawable))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv_detail)

        bt_save.setOnClickListener {
            isSaveButtonClick = true
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val permissionsChecker = PermissionsChecker(this)
            if (permissionsChecker.lacksPermissions(*permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_WRITE_STORAGE)
            } else {
                checkRewardAndSave()
            }
        }
        bt_share.setOnClickListener {
            isSaveButtonClick = false
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val permissionsChecker = PermissionsChecker(this)
            if (permissionsChecker.lacksPermissions(*permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_WRITE_STORAGE)
            } else {
                checkRewardAndShare()
            }
        }

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.rewardedVideoAdListener = object : RewardedVideoAdListener {
            // Stores 10 in preferences but sets the in-memory count to 5, then re-enters the flow
            // chosen by isSaveButtonClick; the count is now positive, so that call spends one
            // unit.
            override fun onRewarded(reward: RewardItem) {
                preferences.edit().putInt(CAN_DOWNLOAD_COUNT, 10).commit()
                downloadCount = 5
                tv_can_used_count.text = "count : $downloadCount"
                if (isSaveButtonClick) {
                    checkRewardAndSave()
                } else {
                    checkRewardAndShare()
                }
            }

            // Use the remaining methods to track the reward video ad's lifecycle.
            override fun onRewardedVideoAdClosed() {
                // Loads the next ad once one closes, so a later zero-count tap has one ready.
                loadRewardedVideoAd()
            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdLoaded() {
                bt_save.isEnabled = true
                bt_share.isEnabled = true
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
            }

            override fun onRewardedVideoCompleted() {
            }
        }
        loadRewardedVideoAd()
    }

    /**
     * pause, resume and destroy are forwarded so the ad instance follows this activity's
     * lifecycle.
     */
    override fun onPause() {
        super.onPause()
        mRewardedVideoAd.pause(this)
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mRewardedVideoAd.destroy(this)
    }

    private fun loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.reword_ad_unit_id),
                AdRequest.Builder().build())
    }

    /**
     * There are three outcomes: if an ad is loaded and the count is zero or below, the ad is
     * shown; if the count is positive, the image is shared; otherwise a wait toast appears. With a
     * positive count the ad is never shown.
     */
    private fun checkRewardAndShare() {
        if (mRewardedVideoAd.isLoaded && downloadCount <= 0) {
            mRewardedVideoAd.show()
        } else {
            if (downloadCount > 0) {
                fileDownloadAndShare()
                // The unit is spent as soon as the request is queued, before the download result
                // is known.
                --downloadCount
                preferences.edit().putInt(CAN_DOWNLOAD_COUNT, downloadCount).commit()
                tv_can_used_count.text = "count : $downloadCount"
            } else {
                showWaitToast()
            }
        }
    }

    private fun showWaitToast () {
        Toast.makeText(this, R.string.wait_toast, Toast.LENGTH_SHORT).show()
    }

    private fun fileDownloadAndShare () {
        val schemeIndex = url.indexOf("://")
        val hostIndex = url.substring(schemeIndex + "://".length).indexOf("/")
        val baseUrl = url.substring(0, schemeIndex + "://".length + hostIndex + 1)
        val fileUrl = url.substring(baseUrl.length)
        Log.d(TAG, "baseUrl >> $baseUrl / fileUrl > $fileUrl")
        val service = ApiFactory.create(baseUrl)
        val call = service.downloadImage(fileUrl)
        // Every failure path, including a network error, an unsuccessful response or a failed
        // write, ends by sharing the URL as text instead.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                t?.printStackTrace()
                shareImageUrl(url)
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                if (response != null && response.isSuccessful) {
                    Log.d(TAG, "success !!")
                    // The file name is whatever follows the last slash; a URL ending in "/" gives
                    // an empty name.
                    val filename = url.substring(url.lastIndexOf("/") + 1)
                    Log.d(TAG, "filename > $filename")
                    val downloadsPath: File = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    Log.d(TAG, "downloadsPath > $downloadsPath")
                    val file = File(downloadsPath.absolutePath + "/" + filename)
                    Log.d(TAG, "file >> $file")
                    val writtenToDisk = writeResponseBodyToDisk(response.body()!!, file)
                    Log.d(TAG, "writtenToDisk > $writtenToDisk")
                    if (writtenToDisk) {
                        // The saved file is handed to the media scanner before it is shared.
                        PhotoMediaScanner(this@DetailActivity, file.absolutePath)
                        shareImageFile(file.absolutePath)
                    } else {
                        shareImageUrl(url)
                    }
                } else {
                    Log.d(TAG, "fail !!")
                    shareImageUrl(url)
                }
            }
        })
    }

    /**
     * Text-only share of the link, used when no local file is available.
     */
    private fun shareImageUrl(urlPath: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        shareIntent
                .putExtra(Intent.EXTRA_TEXT, urlPath)
        startActivity(Intent.createChooser(shareIntent, "Share link!"))
    }

    private fun shareImageFile(filePath: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        // Other apps read the file through this app's FileProvider, by a content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // if the file lies outside that provider's configured paths.
        shareIntent
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", File(filePath)))
        startActivity(Intent.createChooser(shareIntent, "Share link!"))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_WRITE_STORAGE) {
            val permissionsChecker = PermissionsChecker(this)
            // If permission is denied, the action is not retried; the dialog only offers to open
            // the app's settings screen.
            if (!permissionsChecker.hasAllPermissionsGranted(grantResults)) {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialog.setTitle(R.string.noti)
                alertDialog.setMessage(R.string.need_permission)
                alertDialog.setNegativeButton(R.string.cancel) {
                    dialogInterface, i -> // do nothing
                }
                alertDialog.setPositiveButton(R.string.setup,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                // 설정 > 권한 설정 페이지로 이동
                                CommonUtils.startAppSettings(this@DetailActivity)
                            }
                        })
                alertDialog.create().show()
            } else {
                // If permission is granted, the save or share the user tapped is resumed.
                if (isSaveButtonClick) {
                    checkRewardAndSave()
                } else {
                    checkRewardAndShare()
                }
            }
        }
    }

    /**
     * Same three-way decision as checkRewardAndShare, except a positive count starts a
     * DownloadManager save.
     */
    private fun checkRewardAndSave() {
        if (mRewardedVideoAd.isLoaded && downloadCount <= 0) {
            mRewardedVideoAd.show()
        } else {
            if (downloadCount > 0) {
                downloadFile(url)
                --downloadCount
                preferences.edit().putInt(CAN_DOWNLOAD_COUNT, downloadCount).commit()
                tv_can_used_count.text = "count : $downloadCount"
            } else {
                showWaitToast()
            }
        }
    }

    /**
     * The system DownloadManager fetches the file into the public Downloads directory, names it
     * after the URL's last path segment, and posts a notification on completion.
     */
    private fun downloadFile(url: String) {
        val request = DownloadManager.Request(Uri.parse(url))
        val filename = url.substring(url.lastIndexOf("/") + 1)
        Log.d(TAG, "filename > $filename")
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val manager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    /**
     * Copies the body to the file in 4096-byte chunks and returns true only when the whole stream
     * has been read and flushed. Any IOException while reading or writing returns false, and the
     * outer catch also turns a failure while closing into false.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, outputFile: File): Boolean {
        try {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            return try {
                val fileReader = ByteArray(4096)

                // contentLength is -1 when the size is unknown; it is only logged and does not
                // affect the copy.
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body.byteStream()
                outputStream = FileOutputStream(outputFile)

                while (true) {
                    val read = inputStream.read(fileReader)

                    // read returns -1 at end of stream, which is the only exit from the loop.
                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()

                    Log.d(TAG, "file download: $fileSizeDownloaded of $fileSize")
                }

                outputStream.flush()

                true
            } catch (e: IOException) {
                false
            } finally {
                // Both streams are closed in finally whether the copy succeeded or not; a null
                // stream means it was never opened.
                inputStream?.close()

                outputStream?.close()
            }
        } catch (e: IOException) {
            // closing the streams failed
            return false
        }
    }
}
