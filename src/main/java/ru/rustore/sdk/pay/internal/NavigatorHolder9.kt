/*
 * Holds the Navigator it is constructed with.
 */
package ru.rustore.sdk.pay.internal

internal class NavigatorHolder9(
    val navigator: Navigator
)
