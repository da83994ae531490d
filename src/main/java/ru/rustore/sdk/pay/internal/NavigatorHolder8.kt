package ru.rustore.sdk.pay.internal

/**
 * Wraps the navigator so it can be passed as a single dependency.
 */
internal class NavigatorHolder(
    val navigator: Navigator
)
