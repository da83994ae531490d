package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.services.config.RemoteConfigSource

/** Whether `CrashReportingInitScanDeliveryDisabled` is set to `true`. */
internal val RemoteConfigSource.isScanDeliveryDisabled: Boolean
    get() = getBoolean("CrashReportingInitScanDeliveryDisabled")

/** Whether `CrashReportingWmDeliveryDisabled` is set to `true`. */
internal val RemoteConfigSource.isWmDeliveryDisabled: Boolean
    get() = getBoolean("CrashReportingWmDeliveryDisabled")
