// Stand-in for the pay SDK maker's core module (exceptions): the base of its SDKs' errors.
package ru.rustore.sdk.core.exception

open class RuStoreException(message: String? = null) : RuntimeException(message)
