package dratania.kpoprank.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object CommonUtils {

    fun getDeviceWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getDeviceHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Opens this app's details page in the system settings, where its permissions can be changed.
     */
    fun startAppSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName)))
    }
}
