/*
 * Builds a Single<Boolean> from the user profile lookup for this app's package name. The profile
 * is mapped by UserProfileAlwaysTrue.ALWAYS_TRUE, and a lookup error is replaced through
 * UserProfileErrorFallback. The result then passes through flatMap and map helpers bound to the
 * same session repository.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn

internal class UserProfileLoader(
    val owner: SessionRepository
) : () -> Single<Boolean> {
    override fun invoke(): Single<Boolean> {
        val userProfileSource = owner.userProfileSource
        val userProfile = userProfileSource.userProfileProvider.getUserProfile(
            packageName = userProfileSource.context.packageName
        ).map(UserProfileAlwaysTrue.ALWAYS_TRUE)
        // Because this sits before flatMap, only lookup and first-map failures fall back; errors
        // from the later steps still reach the subscriber.
        val userProfileOrDefaultOnError = userProfile.onErrorReturn(UserProfileErrorFallback)
        val publicKeyValueOrFailure = userProfileOrDefaultOnError.flatMap(UserProfileFlatMapper(owner))
        return publicKeyValueOrFailure.map(UserProfileResultMapper(owner))
    }
}
