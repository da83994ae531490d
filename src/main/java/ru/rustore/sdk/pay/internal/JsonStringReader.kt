/*
 * Reads a string field from a JSONObject and null-checks both the input value and the result.
 */
package ru.rustore.sdk.pay.internal

import kotlin.jvm.internal.Intrinsics

import org.json.JSONException
import org.json.JSONObject

internal object JsonStringReader {

    @JvmStatic
    @Throws(JSONException::class)
    fun readString(
        value: String,
        valueExpression: String,
        json: JSONObject,
        key: String,
        resultExpression: String
    ): String {
        Intrinsics.checkNotNullExpressionValue(value, valueExpression)
        // getString throws JSONException when the key is absent; the expression strings only feed
        // the null-check failure message.
        val string = json.getString(key)
        Intrinsics.checkNotNullExpressionValue(string, resultExpression)
        return string
    }
}
