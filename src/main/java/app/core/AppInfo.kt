/*
 * Immutable holder pairing a package name with a title, an icon and an order number.
 */
package app.core

import android.graphics.drawable.Drawable

class AppInfo(val packageName: String, val title: String, val icon: Drawable, val order: Int)
