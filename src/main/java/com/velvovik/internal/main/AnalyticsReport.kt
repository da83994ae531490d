/*
 * Builds one report as a JSON object while callers add fields to it, then posts the object when
 * run. The constructor opens the object and writes code and casId. write, writeValue, writeText,
 * setFormat, attach and setImpression append more name/value pairs, and run closes the object and
 * sends it. All fields therefore belong before run.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.http.HttpClientHelper
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One report or event of the mediation (load, show, click, failure, bid...), sent as JSON to the
 * mediation server's report address when run.
 */
internal class AnalyticsReport(val code: Int, val casId: String, private val url: String) : Runnable {
    /**
     * Opened at construction so that every field written later lands inside one top-level object.
     */
    val writer = JsonWriter().open()
    /** The same writer, in the write/writeValue/writeText form. */
    val json = this

    /** Parameters of an event, written as name/value pairs. */
    val params: JsonWriter get() = writer

    init {
        writer.name("code").value(code).name("casId").string(casId)
    }

    /**
     * Each write must be followed by exactly one writeValue or writeText before the next name, or
     * the text will not parse as JSON.
     */
    fun write(name: String) {
        writer.name(name)
    }

    fun writeValue(value: Any?) {
        writer.value(value)
    }

    fun writeText(value: String?) {
        writer.string(value)
    }

    fun setFormat(format: AdFormat) {
        writer.name("format").string(format.label)
    }

    fun attach(request: AdRequest2) {
        setFormat(request.format)
        // A request with no unit writes -1 as its source.
        writer.name("unit").string(request.unitId).name("source").value(request.unit?.sourceId ?: -1)
    }

    fun setImpression(impression: com.velvovik.internal.content.AdImpression, extra: String? = null) {
        setFormat(impression.format)
        writer.name("network").string(impression.network).name("cpm").value(impression.cpm)
        // The extra field is written only when one is given.
        if (extra != null) writer.name("extra").string(extra)
    }

    fun onCreate(impression: com.velvovik.internal.content.AdImpression, extra: String?) = setImpression(impression, extra)

    override fun run() {
        // Closing ends the top-level object. The call blocks until answered and its response is
        // closed unread. Any exception is only logged verbosely, and the report is not sent again.
        val body = writer.close().toString()
        try {
            val request = Request.Builder().url(url)
                .post(body.toRequestBody("application/json".toMediaType())).build()
            HttpClientHelper.client.newCall(request).execute().close()
        } catch (e: Exception) {
            AppServices.debug("Report $code failed: $e", Log.VERBOSE)
        }
    }
}
