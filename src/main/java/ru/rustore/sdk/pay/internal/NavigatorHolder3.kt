/*
 * Holds one Navigator, exposed through a read-only navigator property.
 */
package ru.rustore.sdk.pay.internal

internal class NavigatorHolder3(
    val navigator: Navigator
)
