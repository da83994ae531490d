/*
 * Holds one crash report's fields as plain immutable values; unlike the sibling models, it carries
 * no serialization annotation.
 */
package com.moloco.sdk.internal.error.crash.model

class CrashReport2(
    val timestamp: Long,
    val eventId:String,
    val reportJson:String,
    val crashAppVersion:String,
    val reportingUrl:String,
    val elapsedTime:Long,
    val attempts:Int,
    val createdAt:Long,
    val updatedAt:Long
)
