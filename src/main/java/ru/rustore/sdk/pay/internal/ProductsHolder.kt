/*
 * Holds the GetProductsUseCase it is constructed with.
 */
package ru.rustore.sdk.pay.internal

internal class ProductsHolder(
    val getProductsUseCase: GetProductsUseCase,
)
