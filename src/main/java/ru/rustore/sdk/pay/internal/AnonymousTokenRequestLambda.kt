package ru.rustore.sdk.pay.internal

import org.json.JSONObject

import ru.rustore.sdk.pay.internal.PurchaseSnapshots.PostRequest

internal class AnonymousTokenRequestLambda(
    private val appInfo: AppInfoProvider,
    private val localUserId: String?
) : () -> Pair<BaseUrl, PostRequest> {

    /**
     * A POST to the anonymous token method with no headers and a JSON body.
     */
    override fun invoke() =
        "https://api-m.rustore.ru/" to PostRequest(
            serviceMethodName = ServiceMethodName,
            headers = emptyMap(),
            payload = JSONObject(
                buildMap {
                    put("packageName", appInfo.app.packageName)
                    put("signature", appInfo.packageInfo.signature())
                    // The key is left out entirely when there is no local user id, rather than
                    // sent as null.
                    if (localUserId != null) {
                        put("localUserId", localUserId)
                    }
                }
            ).toString().replace("\\", "")
        )

    companion object {
        private const val ServiceMethodName = "v2/monetization/api/token/anonymous"
    }
}
