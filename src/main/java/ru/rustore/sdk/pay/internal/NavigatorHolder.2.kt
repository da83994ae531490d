package ru.rustore.sdk.pay.internal

/**
 * Wraps the navigator so it can be passed around as one holder object.
 */
internal class NavigatorHolder(val navigator: Navigator)
