/*
 * Maps a TimeoutException or any subclass to RuStoreConnectionTimeout and returns every other
 * throwable unchanged, for use wherever a (Throwable) -> Throwable is expected.
 */
package ru.rustore.sdk.pay.internal

import java.util.concurrent.TimeoutException
import ru.rustore.sdk.core.exception.RuStoreConnectionTimeout

object TimeoutErrorMapper: (Throwable) -> Throwable {

    override fun invoke(error: Throwable): Throwable {
        return when (error) {
            is TimeoutException -> RuStoreConnectionTimeout()
            else -> error
        }
    }

}
