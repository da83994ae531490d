/*
 * Holds one Navigator reference, exposed read-only as navigator.
 */
package ru.rustore.sdk.pay.internal

internal class NavigatorHolder4(
    val navigator: Navigator
)
