/*
 * Collects the installed map and navigation apps that can show a point, and lets the user pick one
 * to open at a given coordinate. create queries the package manager in three stages and tags each
 * entry with an order: 1 for generic geo-URI handlers, 2 for one of two packages looked up by
 * name, and 3 for activities answering a route-building action. The adapter lists the entries with
 * icon and title. launchNavigation builds a different intent for each order, and chooseAndNavigate
 * either reuses the package remembered in preferences or shows a dialog backed by this adapter and
 * can save the pick.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import rhen.taxiandroid.comm.Session
import app.core.AppInfo
import app.core.AppPreferences

class NavAppAdapter(private val activity: Activity) : BaseAdapter() {
    /**
     * Only create fills this list; an adapter built directly with the constructor stays empty.
     */
    private var apps: List<AppInfo> = mutableListOf<AppInfo>()

    /**
     * Linear scan that returns the first entry whose package name matches exactly, or null.
     */
    fun findByPackage(packName: String): AppInfo? {
        for (c in apps) {
            if (c.packageName == packName)
                return c
        }

        return null
    }

    /**
     * Every row reports id 0; the dialog's click handler works from the position, not the id.
     */
    override fun getItemId(pos: Int): Long {
        return 0
    }

    override fun getItem(pos: Int): AppInfo {
        return apps[pos]
    }

    val Apps: List<AppInfo>
        get() = apps

    override fun getCount(): Int {
        return apps.size
    }

    override fun getView(i: Int, view: View?, viewgroup: ViewGroup): View {
        var view = view
        // Inflates nav_app_item only when no view is recycled; icon and title are set on every
        // call so reused rows are refreshed.
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.nav_app_item, null)
        }
        val x = getItem(i)
        val iv = view!!.findViewById<ImageView>(R.id.icon)
        iv.setImageDrawable(x.icon)
        val tv = view.findViewById<TextView>(R.id.title)
        tv.text = x.title

        return view
    }

    companion object NavAppHelper {
        fun create(act: Activity, session: Session?): NavAppAdapter {
            val navIntent = Intent(Intent.ACTION_VIEW)
            // Without a session the coordinates fall back to 0; this URI is only used to find
            // which apps handle a geo view, not to launch anything.
            val from = if (session == null) "" else session.clientState.order.from
            val lat = if (session == null) 0 else session.clientState.order.latitude
            val lon = if (session == null) 0 else session.clientState.order.longitude
            // For example, lat 55.7, lon 37.6 and from "A" give geo:55.7,37.6?q= followed by the
            // encoded text 55.7,37.6(A).
            navIntent.data = Uri.parse("geo:$lat,$lon" + "?q=" + Uri.encode("" + lat + "," + lon + "(" + from + ")"))
            val packageManager = act.packageManager
            val apps = packageManager.queryIntentActivities(navIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val lst = mutableListOf<AppInfo>()
            if (apps != null && apps.size > 0) {
                for (a in apps) {
                    // These four packages are left out of the generic list; the first two can come
                    // back below as order 2, and the third as order 3 through its own action.
                    if (a.activityInfo.packageName != "com.navitel" && a.activityInfo.packageName != "com.navitelnavigator" &&
                            a.activityInfo.packageName != "ru.yandex.yandexnavi" &&
                            a.activityInfo.packageName != "com.ubercab") {
                        val i = AppInfo(
                            a.activityInfo.packageName,
                            a.loadLabel(packageManager).toString(),
                            a.loadIcon(packageManager),
                            1
                        )
                        lst.add(i)
                    }
                }
            }

            // The first package name takes precedence, and the second is looked up only when the
            // first is not installed, so at most one order-2 entry is added.
            val pi = findPackage("com.navitel", act)

            if (pi != null) {
                val packageName = pi.packageName
                val label = pi.applicationInfo.loadLabel(packageManager).toString()
                val icon = pi.applicationInfo.loadIcon(packageManager)
                val i2 = AppInfo(packageName, label, icon, 2)
                lst.add(i2)
            }
            else {
                val pi2 = findPackage("com.navitelnavigator", act)
                if (pi2 != null) {
                    val i2 = AppInfo(
                        pi2.packageName,
                        pi2.applicationInfo.loadLabel(packageManager).toString(),
                        pi2.applicationInfo.loadIcon(packageManager),
                        2
                    )
                    lst.add(i2)
                }
            }

            val yaIntent = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
            // Restricting the intent to one package means only that package's activities answer
            // the route action; each one becomes an order-3 entry.
            yaIntent.setPackage("ru.yandex.yandexnavi")

            val yaApps = packageManager.queryIntentActivities(yaIntent, PackageManager.MATCH_DEFAULT_ONLY)

            if (yaApps != null && yaApps.size > 0) {
                for (a2 in yaApps) {
                    val ya0 = AppInfo(
                        a2.activityInfo.packageName,
                        a2.loadLabel(packageManager).toString(),
                        a2.loadIcon(packageManager),
                        3
                    )
                    lst.add(ya0)
                }
            }

            val adapter = NavAppAdapter(act)
            adapter.apps = lst

            return adapter
        }

        /**
         * Returns null instead of throwing when the package is not installed.
         */
        fun findPackage(packagename: String, context: Context): PackageInfo? {
            val pm = context.packageManager
            try {
                return pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                //App not found!
                return null
            }

        }

        fun launchNavigation(
            act: Activity,
            app: AppInfo,
            label: String,
            lat: Double,
            lon: Double,
            finish: Boolean,
            force: Boolean
        ) {
            // Order 1: with a zero latitude or longitude the app is just launched. Otherwise it
            // gets a geo view for the point, or, when force is set and the package name contains
            // "google", a navigation URI that starts routing directly.
            if (app.order == 1) {
                val i: Intent?
                if (lat == 0.0 || lon == 0.0) {
                    i = act.packageManager.getLaunchIntentForPackage(app.packageName)
                } else {
                    val uri: String
                    if (force && app.packageName.contains("google")) {
                        uri = "google.navigation:q=$lat,$lon"
                    } else {
                        uri = "geo:$lat,$lon" + "?q=" + Uri.encode("" + lat + "," + lon + "(" + label + ")")
                    }
                    i = Intent(Intent.ACTION_VIEW).setPackage(app.packageName)
                    i.data = Uri.parse(uri)
                }
                act.startActivity(i)
            } else if (app.order == 2) {
                // Order 2 without a point opens the first package's main component, falls back to
                // the second package, and shows a toast if neither can be started.
                if (lat == 0.0 || lon == 0.0) {
                    try {
                        val intent = Intent()
                        intent.component = ComponentName("com.navitel", "com.navitel.Navitel")
                        act.startActivity(intent)
                    } catch (e5: Exception) {
                        try {
                            val intent = Intent()
                            intent.component = ComponentName("com.navitelnavigator", "com.navitelnavigator.Navitel")
                            act.startActivity(intent)
                        } catch (e6: Exception) {
                            Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show()
                        }

                    }
                } else {
                    // With a point, ll=lat,lon is sent as a navigation URI to the first package
                    // name only.
                    try {
                        val navIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:" + "ll=" + lat + "," + lon)
                        ).setPackage("com.navitel")
                        act.startActivity(navIntent)
                    } catch (ex: Exception) {
                    }

                }
            } else if (app.order == 3) {
                // Order 3: without a point the app is launched. With force it builds a route to
                // lat_to/lon_to; otherwise it shows the point at zoom 13.
                act.startActivity(
                    if (lat == 0.0 || lon == 0.0)
                        act.packageManager.getLaunchIntentForPackage(app.packageName)
                    else
                        if (force)
                            Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage(app.packageName).putExtra(
                                "lat_to",
                                lat
                            ).putExtra("lon_to", lon)
                        else
                            Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP").setPackage(app.packageName).putExtra(
                                "lat",
                                lat
                            ).putExtra("lon", lon).putExtra("zoom", 13)
                )
            }

            // Runs after whichever branch ran, and also when the order matches none of them.
            if (finish)
                act.finish()
        }

        fun chooseAndNavigate(
            act: Activity,
            adapter: NavAppAdapter?,
            prefs: AppPreferences,
            label: String,
            lat: Double,
            lon: Double,
            finish: Boolean,
            force: Boolean
        ) {
            // An empty list only shows the toast; nothing is launched and the activity is not
            // finished.
            if (adapter != null && adapter.Apps.size == 0)
                Toast.makeText(act, "Не установлено ни одной программы карт или навигации", Toast.LENGTH_SHORT).show()
            else {
                // A remembered package or a single listed app skips the dialog. lastOrNull takes
                // the last entry matching the saved package, or the only entry when there is
                // exactly one. If the saved package is no longer listed, the preference is cleared
                // and the dialog opens instead. For example, with saved package X and list [A, B],
                // app is null, the preference becomes null, and the dialog is shown.
                val app: AppInfo?
                if ("" != prefs.mapAppPackage || adapter!!.Apps.size == 1) {
                    app = adapter!!.Apps.lastOrNull { c ->
                        c.packageName == prefs.mapAppPackage || adapter.Apps.size == 1
                    }
                    if (app == null) {
                        prefs.mapAppPackage = null
                    }

                } else {
                    app = null
                }

                if (app == null) {
                    val dlg = Dialog(act)
                    dlg.setContentView(R.layout.nav_app_dialog)
                    dlg.setTitle("Выберите программу")
                    val lst = dlg.findViewById<ListView>(R.id.app_list)
                    lst.adapter = adapter

                    // The dialog lists this same adapter. The picked app is saved only when the
                    // remember box is ticked; otherwise the saved choice is cleared, and the
                    // dialog closes before the app is launched.
                    lst.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                        val a = adapter!!.getItem(i)
                        val rem = dlg.findViewById<CheckBox>(R.id.remember)
                        if (rem.isChecked)
                            prefs.mapAppPackage = a.packageName
                        else
                            prefs.mapAppPackage = null
                        dlg.dismiss()
                        launchNavigation(act, a, label, lat, lon, finish, force)
                    }

                    dlg.show()
                } else
                    NavAppAdapter.launchNavigation(act, app, label, lat, lon, finish, force)
            }
        }
    }
}
