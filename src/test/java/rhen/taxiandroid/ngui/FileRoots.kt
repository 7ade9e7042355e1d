package rhen.taxiandroid.ngui

import androidx.core.content.FileProvider

/** FileProvider keeps an authority's roots for the whole process, and each test has a data folder of its own. */
fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
