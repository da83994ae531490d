package ru.rustore.sdk.pay.internal

/**
 * Хранитель [Navigator]
 */
internal class NavigatorHolder(
    val navigator: Navigator,
)
