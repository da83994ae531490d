/*
 * A UserProfile predicate that accepts every profile, with ALWAYS_TRUE as a shared instance.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.user.profile.model.UserProfile

internal class UserProfileAlwaysTrue : Function1<UserProfile, Boolean> {

    companion object {

        val ALWAYS_TRUE = UserProfileAlwaysTrue()
    }

    override fun invoke(it: UserProfile) = true
}
