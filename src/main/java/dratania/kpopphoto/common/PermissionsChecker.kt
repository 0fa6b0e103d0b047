/*
 * Wraps Android runtime-permission queries around one Context. The two vararg checks return true
 * as soon as any single permission is denied or calls for a rationale. hasAllPermissionsGranted
 * scans the result array from a permission request. The rationale check can only report true when
 * the context is an Activity.
 */
package dratania.kpopphoto.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionsChecker(private val context: Context) {

    /**
     * Stops at the first denied permission; with no arguments the loop never runs and the result
     * is false.
     */
    fun lacksPermissions(vararg permissions: String): Boolean {
        permissions.forEach {
            if (lacksPermission(it)) {
                return true
            }
        }
        return false
    }

    /**
     * The result is false for every permission when the context is not an Activity.
     */
    fun shouldShowRequestPermissionRationalePermissions(vararg permissions: String): Boolean {
        permissions.forEach {
            if (shouldShowRequestPermissionRationale(it)) {
                return true
            }
        }
        return false
    }

    // 判断权限集合
    // ContextCompat.checkSelfPermission(Context context, String permission)
    // 这个方法是用来检测当前app是否拥有系统某项权限
    private fun lacksPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED
    }

    // ActivityCompat.shouldShowRequestPermissionRationale 如果应用之前请求过此权限但用户拒绝了请求，此方法将返回 true。
    // 如果用户在过去拒绝了权限请求，并在权限请求系统对话框中选择了 Don't ask again 选项，此方法将返回 false
    // 如果设备规范禁止应用具有该权限，此方法也会返回 false。
    @SuppressLint("RestrictedApi")
    private fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return context is Activity && ActivityCompat.shouldShowRequestPermissionRationale(context,
                permission)
    }

    /**
     * An empty array yields true, since no entry equals PERMISSION_DENIED.
     */
    fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        grantResults.forEach {
            if (it == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }
}
