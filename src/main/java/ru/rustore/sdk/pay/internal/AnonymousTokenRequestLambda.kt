/*
 * Builds the anonymous-token POST request and pairs it with the API base URL. Its JSON body
 * carries the package name, the package signature and, when one is known, the local user id; every
 * backslash is removed from the serialized text.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject


internal class AnonymousTokenRequestLambda(
    private val appInfo: AppInfoProvider,
    private val localUserId: String?
) : () -> Pair<String, HttpRequest.Post> {

    override fun invoke() =
        "https://api-m.rustore.ru/" to HttpRequest.Post(
            urlEndpoint = ServiceMethodName,
            headers = emptyMap(),
            body = JSONObject(
                buildMap {
                    put("packageName", appInfo.app.packageName)
                    put("signature", appInfo.packageInfo.signature())
                    // A null local user id leaves the key out of the body instead of sending it as
                    // null.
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
