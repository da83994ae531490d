/*
 * Wraps a single navigator so it can be passed as one value.
 */
package ru.rustore.sdk.pay.internal

internal class NavigatorHolder2(val navigator: Navigator)
