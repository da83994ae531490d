/*
 * Gives WebView JavaScript a postMessage method and passes each string it receives to the
 * callback.
 */
package ru.rustore.sdk.pay.internal

import android.webkit.JavascriptInterface

internal class JsMessageBridge(private val onPostMessageReceive: (message: String) -> Unit) {

    @JavascriptInterface
    fun postMessage(message: String) {
        onPostMessageReceive.invoke(message)
    }

}
