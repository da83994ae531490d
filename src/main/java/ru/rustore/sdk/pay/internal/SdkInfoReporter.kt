package ru.rustore.sdk.pay.internal

import android.content.Context
import android.util.Log

/** Which SDK build this is. */
internal data class SdkInfo(val sdkType: String)

internal class SdkNameDataSource {
    val name: String = "pay"
}

internal class SdkTypeDataSource(val context: Context)

internal class SdkVersionDataSource {
    /**
     * This string is what the logged SdkInfo reports as the version.
     */
    val version: String = "2.17.0"
}

/** Reports the SDK's info once the client is made; it goes to the device log. */
internal class SdkInfoReporter(
    private val sdkInfoProvider: SdkInfoProvider,
) {
    fun report() {
        // Goes to the log at info level, with no analytics or network call.
        Log.i("RuStorePay", "sdk info: ${sdkInfoProvider.getSdkInfo()}")
    }
}
