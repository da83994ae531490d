package ru.rustore.sdk.pay.internal

internal class ProductCatalogRequestMapper(
    private val parent: ProductCatalogConfig,
) : (PostRequest) -> Pair<String, PostRequest> {

    /**
     * Every request is passed through unchanged, paired with the same fixed gateway base URL.
     */
    override fun invoke(request: PostRequest): Pair<String, PostRequest> =
        "https://api-m.rustore.ru/product-catalog-gateway/" to request
}
