/*
 * Holds a user's name and an avatar URL that may be null.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

internal data class UserInfo(
    val name: String,
    val avatarUrl: Url?,
)
