// Stand-in for the pay SDK maker's user profile module: a sign-in service with no user signed in unless a test signs one in.
package ru.rustore.sdk.user.profile

import android.content.Context
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.user.profile.model.UserProfile

class UserProfileProvider(private val context: Context) {

    /** The signed-in user's profile; fails while nobody is signed in. */
    fun getUserProfile(packageName: String): Single<UserProfile> = Single.from {
        signedInUser ?: throw RuStoreException("No user is signed in (asked for $packageName)")
    }

    companion object {
        @Volatile
        private var signedInUser: UserProfile? = null

        fun signIn(profile: UserProfile) {
            signedInUser = profile
        }

        fun signOut() {
            signedInUser = null
        }
    }
}
