// Stand-in for the Moloco SDK's metric names (the crash reporter's); the value is the name.
package com.moloco.sdk.internal.client_metrics_data

enum class MetricName {
    MolocoAnrDetected,
    CrashReportSent,
    CrashReportingInternalError,
    SdkFeatureEnabled,
    MolocoCrashDetected;

    fun value(): String = name
}

enum class MetricTag {
    Result,
    DeliveryPath,
    Reason,
    Step,
    Feature;

    fun value(): String = name
}
