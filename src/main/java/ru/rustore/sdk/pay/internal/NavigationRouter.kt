/*
 * Holds a Navigator and exposes it through a read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class NavigationRouter(
    val navigator: Navigator,
)
