/*
 * Shows one server web page in a WebView, picked by the intent's "showtype" extra, and keeps its
 * own list of visited URLs for back navigation. onCreate builds webPath, installs
 * NewsWebViewClient and the WebView settings, then loadInitialPage adds the chrome client, clears
 * cookies and loads webPath as the first history entry. Followed links reach addUrl through the
 * client, and the back key and back button take entries off the end of urlHistory. A progress
 * dialog covers page loading, and on the single-news page a checkbox adds or removes the last news
 * id in prefs.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.Toast
import logging.Logger
import logging.LoggerFactory
import web.UrlCallback
import rhen.taxiandroid.ngui.databinding.NewsBinding

class frmNews : BaseActivity<NewsBinding>(NewsBinding::inflate), UrlCallback {
    private lateinit var webPath: String
    private var progressDialog: ProgressDialog? = null
    private var showType = 0
    private val logger: Logger = LoggerFactory.getLogger(frmNews::class.java)

    /**
     * Reads the news id from prefs at click time rather than storing it, so the toggle always acts
     * on whatever prefs.getLastNewsId() returns now.
     */
    private fun onSubscriptionToggled(view: View) {
        val newsId = prefs.getLastNewsId()

        if ((view as CheckBox).isChecked) {
            prefs.addCheckedNews(newsId)
        } else {
            prefs.removeCheckedNews(newsId)
        }
    }

    /**
     * Reports each followed link to the callback, here the activity itself, and answers HTTP auth
     * challenges with the stored call sign and password.
     */
    private inner class NewsWebViewClient(private var callback: UrlCallback) : WebViewClient() {

        override fun onReceivedHttpAuthRequest(
            view: WebView, handler: HttpAuthHandler, hostName: String, realmName: String
        ) {
            // Strips a port from the host so it can be compared with webPath's host, e.g.
            // "example.org:8080" gives ["example.org", "8080"].
            val hostParts = hostName.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only this exact realm is answered; for any other realm proceed is never called.
            val isContactsRealm = "Contacts Realm via Digest Authentication" == realmName
            if (isContactsRealm) {
                // credentials are offered only to the host of the page being shown
                if (Uri.parse(webPath).host.equals(hostParts[0], ignoreCase = true)) {
                    handler.proceed(
                        prefs.callSign.toString(),
                        prefs.password
                    )
                }
            }
            // webPath is reloaded after every auth request, whether or not credentials were
            // offered.
            view.loadUrl(webPath)
        }

        /**
         * Every link is recorded in urlHistory before it is loaded, so back navigation can replay
         * it. True: the link is loaded here, once.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            callback.addUrl(url)
            view.loadUrl(url)
            return true
        }
    }

    /**
     * URLs in visit order: index 0 is webPath, added by loadInitialPage, and the last entry is the
     * page treated as current.
     */
    private val urlHistory = ArrayList<String>()

    override fun addUrl(url: String) {
        urlHistory.add(url)
    }

    private fun loadInitialPage(): Boolean {
        // onCreateWindow fires because multiple windows are enabled in onCreate; the target's URL
        // goes to an external ACTION_VIEW handler, and returning false means no new WebView window
        // is made.
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                val result = view.hitTestResult
                val url = result.extra
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    logger.error("Error opening url $url", e)
                    Toast.makeText(
                        this@frmNews,
                        "Не удалось открыть ${url?.take(140)}...",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return false
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (this@frmNews.isFinishing) {
                    return
                }
                // Uses the WebView's own progress, not newProgress; at 100 the dialog is nulled so
                // the next load builds a new one.
                if (binding.webView.progress == 100) {
                    progressDialog?.dismiss()
                    progressDialog = null
                } else {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog(this@frmNews, AlertDialog.THEME_HOLO_LIGHT)
                    }
                    progressDialog?.let {
                        // The message is set only when the dialog is first shown, so it keeps that
                        // percentage, e.g. a first callback at 10 leaves "10%" on screen until it
                        // closes.
                        if (!it.isShowing) {
                            progressDialog?.apply {
                                setMessage("Загрузка страницы..." + newProgress + "%")
                                isIndeterminate = true
                                setCancelable(true)
                                show()
                            }
                        }
                    }
                }
            }
        }
        // Runs before the first load, so the page starts without cookies left from earlier
        // sessions.
        clearCookies(this)
        binding.webView.run {
            loadUrl(webPath)
            urlHistory.add(webPath)
            return true
        }
    }

    /**
     * Callers check size > 1 first, so one entry always remains, e.g. [a, b, c] becomes [a, b] and
     * b is loaded.
     */
    private fun goBackInHistory() {
        urlHistory.removeAt(urlHistory.size - 1)
        binding.webView.loadUrl(urlHistory[urlHistory.size - 1])
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    /**
     * Prefers the WebView's own history and trims urlHistory to keep the two in step, falling back
     * to urlHistory when the WebView cannot go back.
     */
    fun onClickBtnGoBack(view: View) {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            // the first entry stays, as for the back key
            if (urlHistory.size > 1) urlHistory.removeAt(urlHistory.size - 1)
        } else if (urlHistory.size > 1) {
            goBackInHistory()
        }
    }

    fun onClickBtnRefresh(view: View) {
        binding.webView.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val extras = intent.extras

        var webPathArg = ""
        if (extras != null) {
            // intent exists
            showType = extras.getInt("showtype", 0)
            webPathArg = extras.getString("webpath") ?: ""
        }

        binding.checkBox.setOnClickListener { view: View -> onSubscriptionToggled(view) }
        binding.checkBoxPanel.visibility = View.GONE

        // Paths hang off prefs.serverUrl; 7 uses the "webpath" extra as is, which is empty when
        // missing, and unknown values behave like 0.
        when (showType) {
            0 -> webPath = prefs.serverUrl + "/autocabinet/news"
            1 -> webPath = prefs.serverUrl + "/autocabinet/newtp"
            2 -> {
                webPath = prefs.serverUrl + "/autocabinet/fullnews?idx=" + prefs.getLastNewsId()
                // Only the single-news page shows the subscription checkbox, which acts on
                // prefs.getLastNewsId().
                binding.checkBoxPanel.visibility = View.VISIBLE
            }
            3 -> webPath = prefs.serverUrl + "/autocabinet/payment_welcome"
            4 -> webPath = prefs.serverUrl + "/autocabinet/dynkoefdetails"
            5 -> webPath = prefs.serverUrl + "/autocabinet/features"
            6 -> webPath =
                prefs.serverUrl + "/autocabinet/register_phone?returnurl=statistic"
            7 -> webPath = webPathArg
            8 -> webPath = prefs.serverUrl + "/autocabinet/npd_overview"
            else -> webPath = prefs.serverUrl + "/autocabinet/news"
        }
        binding.webView.webViewClient = NewsWebViewClient(this)
        // No-cache mode plus clearCache(true) makes every page come from the server.
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        binding.webView.clearCache(true)
        binding.webView.settings.run {
            // Multiple-window support is what routes new-window links into onCreateWindow.
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
        }

        loadInitialPage()
    }

    override fun onDestroy() {
        // a page still loading leaves its progress dialog showing
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The key is consumed only while an earlier urlHistory entry exists; otherwise default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && urlHistory.size > 1) {
            goBackInHistory()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }

    }

    /**
     * From API 22 removeAllCookies and flush are used and context is ignored; older versions use
     * CookieSyncManager and need a non-null context, else nothing is cleared.
     */
    fun clearCookies(context: Context?) {
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }
}
