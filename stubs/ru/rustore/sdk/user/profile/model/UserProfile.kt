// Stand-in for the pay SDK maker's user profile module: the signed-in store user.
package ru.rustore.sdk.user.profile.model

data class UserProfile(
    val name: String,
    val avatarUrl: String?,
)
