/*
 * Pairs an Android context with a user profile provider and has no behaviour.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import ru.rustore.sdk.user.profile.UserProfileProvider

internal class UserInfoSource(
    val context: Context,
    val userProfileProvider: UserProfileProvider
)
