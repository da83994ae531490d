/*
 * Wraps one navigator so it can be handed around as a single property.
 */
package ru.rustore.sdk.pay.internal

internal class PayNavigatorHolder(
    val navigator: Navigator,
)
