/*
 * Holds a Navigator privately and exposes no members of its own.
 */
package ru.rustore.sdk.pay.internal

internal class NavigatorHolder7(
    private val navigator: Navigator
)
