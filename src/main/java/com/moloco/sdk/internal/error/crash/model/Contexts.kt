package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * Context sections (app, device, OS, runtime, trace) attached to a crash report.
 */
@Serializable
internal class Contexts(
    val app: AppInfo? = null,
    val device: DeviceInfo? = null,
    val os: OsContext? = null,
    val runtime: RuntimeContext? = null,
    val trace: ReportSignal? = null,
)
