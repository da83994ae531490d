/*
 * Turns an API response into an image URL by passing the response's payload to the source's image
 * URL factory.
 */
package ru.rustore.sdk.pay.internal

internal class ImageUrlResolver(
    private val source: ImageUrlSource,
) : (ApiResponse) -> String {
    override fun invoke(response: ApiResponse): String {
        return source.imageUrlFactory.create(response.payload)
    }
}
