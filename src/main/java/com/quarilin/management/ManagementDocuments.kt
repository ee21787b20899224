package com.quarilin.management

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** The portal page's SaarthiDocuments interface: a staff ID card that the page hands over goes to onCard. */
class ManagementDocuments(private val context: Context, private val onCard: (JSONObject) -> Unit) {
    // The page calls this on the WebView's own thread; the card is handed on on the main thread.
    @JavascriptInterface
    fun showIdCard(card: String) {
        val json = JSONObject(card)
        ContextCompat.getMainExecutor(context).execute { onCard(json) }
    }
}
