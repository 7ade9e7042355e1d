/*
 * Displays a pushed message from the starting intent's extras, either as a plain title and body or
 * in a WebView, and reports the display to the app tracker.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import rhen.taxiandroid.ngui.databinding.FcmMessageBinding

class frmFcmMessage: BaseActivity<FcmMessageBinding>(FcmMessageBinding::inflate) {

    fun onClickBtnCansel(v: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // JavaScript is enabled before any page or HTML is loaded.
        binding.webView.getSettings().setJavaScriptEnabled(true);

        intent.extras?.apply {
            var title = getString("title")
            var body = getString("body")
            var payload = getString("payload")
            var payloadType = getString("payloadtype")

            // Plain text is used when payload or payloadtype is missing, or when payloadtype is
            // empty or "0". Any other value shows the WebView, and values other than 1 and 2 leave
            // it without content.
            if (payload == null || payloadType == null || payloadType == "" || payloadType == "0") {
                binding.textLayout.visibility = View.VISIBLE
                binding.webView.visibility = View.GONE
                binding.titleText.text = title
                binding.bodyText.text = body
            } else {
                binding.textLayout.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                // 2 — ссылка, 1 — HTML в base64
                if (Integer.parseInt(payloadType) == 2) {
                    binding.webView.loadUrl(payload)
                }
                else if (Integer.parseInt(payloadType) == 1) {
                    // The payload is given as base64-encoded HTML, which loadData decodes with the
                    // stated utf-8 MIME type.
                    binding.webView?.loadData(payload,"text/html; charset=utf-8","base64");
                }
            }
        }



        // Runs even when the intent has no extras, so an empty screen is still counted as shown.
        TaxiApplication.getInstance().tracker.onMessageShown()
    }


}
