/*
 * Lists the permissions the app needs, each with a green or red icon, and asks for them when the
 * user presses grant. The result arrives in onRequestPermissionsResult. There, all granted
 * finishes with RESULT_OK; otherwise the list is redrawn. If every denial is permanent, a dialog
 * leads to the app's system settings page. onResume redraws the list each time. From the second
 * resume on, it finishes as granted once every permission is held, which covers the return from
 * settings. The dialog field keeps one denied dialog on screen at a time and is dismissed in
 * onDestroy.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import rhen.taxiandroid.ngui.databinding.FrmruntimepermissionBinding
import rhen.taxiandroid.ngui.databinding.PermissionItemBinding
import app.core.PermissionHelper

class frmRuntimePermissionInfo : BaseActivity<FrmruntimepermissionBinding>(FrmruntimepermissionBinding::inflate) {

    /**
     * Read once when the screen is created; used for the request and the resume check, while the
     * rows on screen come from PermissionHelper.requests().
     */
    private val permissions = PermissionHelper.getRequiredPermissions()
    private var dialog: AlertDialog? = null
    /**
     * The first resume only draws the list, so the screen stays open even if everything is already
     * granted when it opens.
     */
    private var isFirstResume = true
    override val isOrientationManaged: Boolean = false
    override fun usesAppTheme(): Boolean = false

    private fun onCancelClick(view: View) {
        finish()
    }

    private fun onGrantClick(view: View) {
        // Below M the button does nothing. A true result finishes at once; otherwise the outcome
        // comes back in onRequestPermissionsResult under PermissionHelper.requestCode().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.ensurePermissions(this, permissions, PermissionHelper.requestCode(), true)) {
                finishGranted()
            }
        }
    }

    private fun finishGranted() {
        // An empty Intent with RESULT_OK tells the caller the permissions are in place.
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun showDeniedDialog(messageAdd: String) {
        // A new dialog is built only when none is showing, so repeated denials don't stack
        // dialogs.
        if (dialog == null || !dialog!!.isShowing) {
            dialog = AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.permissionDeniedTitle))
                .setMessage(getString(R.string.permissionDeniedMessage, messageAdd))
                .setPositiveButton(getString(R.string.openSettings)) { dialogInterface, i ->
                    openAppSettings(dialogInterface, i)
                }
                .show()
        }
    }

    private fun openAppSettings(dialogInterface: DialogInterface, i: Int) {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /**
     * Rows are rebuilt from scratch on every call, so their icons reflect the current grant state.
     * Below M the screen closes instead.
     */
    private fun refreshPermissionList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.permissionList.removeAllViews()
            for (request in PermissionHelper.requests()) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val itemBinding = PermissionItemBinding.inflate(inflater)
                itemBinding.hintText.setText(request.requestHint)
                itemBinding.statusIcon.setImageDrawable(resources.getDrawable(R.drawable.permissionIcon))
                if (PermissionHelper.hasPermissions(this, request.permissions)) {
                    itemBinding.statusIcon.setColorFilter(
                        resources.getColor(android.R.color.holo_green_dark),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    itemBinding.statusIcon.setColorFilter(
                        resources.getColor(R.color.permissionDenied),
                        PorterDuff.Mode.SRC_IN
                    )
                }
                binding.permissionList.addView(itemBinding.root)
            }
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.cancelButton.setOnClickListener { view -> onCancelClick(view) }
        binding.grantButton.setOnClickListener { view -> onGrantClick(view) }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for other request codes, and empty results, are ignored.
        if (requestCode == PermissionHelper.requestCode() && grantResults.size > 0) {
            var deniedCount = 0
            var deniedWithCheckboxCount = 0
            val explanation = StringBuilder()

            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ++deniedCount
                    // Denied with "don't ask again": the user has to grant it in the settings
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        // Only camera, fine location and notifications add explanation text; other
                        // permanently denied permissions are counted but add nothing.
                        if (permissions[i] == "android.permission.CAMERA") {
                            explanation.append(getString(R.string.permissionCamera))
                        }

                        if (permissions[i] == "android.permission.ACCESS_FINE_LOCATION") {
                            explanation.append(getString(R.string.permissionLocation))
                        }

                        if (permissions[i] == "android.permission.POST_NOTIFICATIONS") {
                            explanation.append(getString(R.string.permissionNotifications))
                        }

                        ++deniedWithCheckboxCount
                    }
                }
            }

            // For example, with three results, one denied whose rationale may still be shown gives
            // deniedCount 1 and deniedWithCheckboxCount 0. No dialog appears, and the user can
            // press grant again. Two permanent denials give 2 and 2, which opens the dialog.
            if (deniedCount == 0) {
                finishGranted()
            } else {
                refreshPermissionList()
                prefs.setPermissionState(null)
                if (deniedCount == deniedWithCheckboxCount) {
                    showDeniedDialog(explanation.toString())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        refreshPermissionList()
        // Path after the settings dialog: the user grants the permissions in settings and returns,
        // and this second resume finds them all held and finishes with RESULT_OK.
        if (!isFirstResume && PermissionHelper.hasPermissions(this, permissions)) {
            finishGranted()
        }
        isFirstResume = false
    }
}
