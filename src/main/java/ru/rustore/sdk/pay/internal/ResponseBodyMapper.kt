/*
 * Turns a response body into a map from keys to optional coded image URLs using the held
 * deserializer.
 */
package ru.rustore.sdk.pay.internal

internal class ResponseBodyMapper(
    val responseParser: ResponseParserHolder,
) : (ApiResponse) -> Map<String, ICodedImageUrl?> {

    override fun invoke(response: ApiResponse): Map<String, ICodedImageUrl?> {
        return responseParser.deserializer.create(response.body)
    }
}
