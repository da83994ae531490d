/*
 * Classifies class names by prefix, either against the crash-reporting package alone or against
 * any of several SDK and mediation-adapter prefixes.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Shared package-prefix filter for crash-reporting capture paths.
 */
internal object CrashStackFilter {

    const val CRASH_PACKAGE = "com.moloco.sdk.internal.error.crash"

    private val CRASH_SDK_PREFIXES = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    /**
     * Matching is case-sensitive and by prefix, so subpackages also match.
     */
    fun isInCrashPackage(className: String): Boolean = className.startsWith(CRASH_PACKAGE)

    fun isMolocoClassName(className: String): Boolean =
        CRASH_SDK_PREFIXES.any { prefix -> className.startsWith(prefix) }
}
