/*
 * Reads raw resources as text and lists the raw resource ids of the root and sub certificates.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context

import ru.rustore.sdk.pay.R

internal class RawResourceReader(private val context: Context) {

    fun readRawResource(id: Int): String {
        // use closes the resource stream even if reading throws.
        return context.resources
            .openRawResource(id)
            .use { it.reader().readText() }
    }

    companion object {
        val rootCertificateIds: List<Int> = listOf(R.raw.sdk_pay_ministry_of_digital_root)
        val subCertificateIds: List<Int> = listOf(
            R.raw.sdk_pay_ministry_of_digital_sub_2024
        )
    }
}
