package app.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The runtime permissions the app needs: the camera for photo inspection and registration, the
 * location for the meter and orders, and notifications from API 33.
 */
object PermissionHelper {
    private const val REQUEST_CODE = 100

    fun requestCode(): Int = REQUEST_CODE

    fun requests(): List<PermissionRequest> {
        val list = mutableListOf(
            PermissionRequest(arrayOf(Manifest.permission.CAMERA), "Камера: фотоосмотр автомобиля и фото для регистрации"),
            // Android 12 ignores a request for the fine location made without the coarse one.
            PermissionRequest(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                "Местоположение: таксометр и заказы рядом с вами"
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(PermissionRequest(arrayOf(Manifest.permission.POST_NOTIFICATIONS), "Уведомления: заказы и сообщения диспетчера"))
        }
        return list
    }

    fun getRequiredPermissions(): Array<String> = requests().flatMap { it.permissions.asList() }.toTypedArray()

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True when all are granted; otherwise asks for them when request is set, and returns false.
     */
    fun ensurePermissions(activity: Activity, permissions: Array<String>, requestCode: Int, request: Boolean): Boolean {
        if (hasPermissions(activity, permissions)) return true
        if (request && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode)
        }
        return false
    }
}
