/*
 * Builds a PUT to the PSP_BINDING agreement endpoint whose JSON body is {"value": enabled}.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject

internal class PspBindingRequest(
    dependencies: AgreementDependencies,
    private val enabled: Boolean,
) : () -> HttpRequest.Put {

    override fun invoke(): HttpRequest.Put {
        val body = JSONObject(buildMap<String, Any> { put("value", enabled) }).toString()

        return HttpRequest.Put("v1/monetization/api/agreement/PSP_BINDING", body = body)
    }
}
