/*
 * Keeps an InstallIdentifierClient as a private dependency and declares no members.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.install.identifier.InstallIdentifierClient

internal class InstallationIdProvider(
    private val installIdentifierClient: InstallIdentifierClient,
)
