package web

/** Told of each address a page navigates to (frmNews keeps them for its back button). */
interface UrlCallback {
    fun addUrl(url: String)
}
