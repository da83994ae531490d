package com.moloco.sdk.internal.error.crash.model

/**
 * Crash metadata describing the SDK, app, device and OS.
 */
internal data class CrashMetadata(
    val sdkVersion: String,
    val proguardUuid: String?,
    val appIdentifier: String,
    val appName: String,
    val appVersion: String,
    val appVersionCode: String,
    val buildType: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val deviceArch: String,
    val deviceLocale: String,
    val screenWidthPixels: Int?,
    val screenHeightPixels: Int?,
    val isSimulator: Boolean,
    val osVersion: String,
    val osBuild: String,
    val apiLevel: Int,
    val runtimeVersion: String?,
    val idfa: String?,
    val idfv: String?,
    val regionFormat: String,
    val lowPowerModeEnabled: String,
    val pid: String,
)
