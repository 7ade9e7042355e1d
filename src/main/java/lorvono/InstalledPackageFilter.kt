/*
 * Returns the names from the given list that the device reports as installed. It walks the package
 * manager's installed list once, in that list's order, and keeps each entry whose name appears in
 * the input.
 */
package lorvono

import android.content.pm.PackageManager

import rhen.taxiandroid.ngui.TaxiApplication

object InstalledPackageFilter {
    fun filterInstalledPackages(packageNamesToCheck: List<String?>): List<String> {
        try {
            if (packageNamesToCheck.isEmpty()) return emptyList()
            val installedPkgs: MutableList<String> = ArrayList<String>()
            for (pkg in TaxiApplication.getInstance().packageManager.getInstalledPackages(PackageManager.GET_META_DATA)) {
                if (packageNamesToCheck.contains(pkg.packageName)) {
                    installedPkgs.add(pkg.packageName)
                }
            }
            return installedPkgs
        } catch (_: Exception) {
            // Any failure gives an empty list, not a partial one.
            return emptyList()
        }
    }
}
