/*
 * Builds the POST request for an application's loyalty settings, keyed by package name.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PackageName

internal class LoyaltyApplicationRequest(
    val packageName: PackageName,
    val loyaltyEnabled: Boolean,
) : () -> HttpRequest.Post {

    override fun invoke(): HttpRequest.Post {
        // The header carries the negated flag, so loyaltyEnabled=true sends "false".
        return HttpRequest.Post(
            "api/v1/purchases/applications/${packageName.value}",
            mapOf("rustore-loyalty-disabled" to (!loyaltyEnabled).toString()),
            null
        )
    }
}
