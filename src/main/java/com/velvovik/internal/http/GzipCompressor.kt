/*
 * Gzip-compresses a request body in memory and returns the compressed bytes.
 */
package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

@Suppress("BlockingMethodInNonBlockingContext")
fun gZipRequestBody(bytes: ByteArray): ByteArray {
    val out = ByteArrayOutputStream(bytes.size).apply {
        // use() closes the gzip stream, which writes the trailer before toByteArray reads the
        // buffer.
        GZIPOutputStream(this).use { it.write(bytes) }
    }
    return out.toByteArray()
}
