/*
 * Function object that pairs any POST request, unchanged, with the fixed product-catalog gateway
 * base address.
 */
package ru.rustore.sdk.pay.internal

internal class ProductCatalogRequestMapper(
    private val parent: ProductCatalogConfig,
) : (HttpRequest.Post) -> Pair<String, HttpRequest.Post> {

    override fun invoke(request: HttpRequest.Post): Pair<String, HttpRequest.Post> =
        "https://api-m.rustore.ru/product-catalog-gateway/" to request
}
