/*
 * Returns the current value held by an AppHolder's component, untyped.
 */
package ru.rustore.sdk.pay.internal

internal object AppValueSelector : (AppHolder) -> Any? {
    override fun invoke(app: AppHolder): Any? {
        return app.component.value
    }
}
