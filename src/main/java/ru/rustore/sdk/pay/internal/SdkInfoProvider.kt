/*
 * Builds SdkInfo on each call. It creates the internal config from the context held by the type
 * data source and copies the config's SDK type value.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.core.config.RuStoreInternalConfig

internal class SdkInfoProvider(
    sdkNameDataSource: SdkNameDataSource,
    private val sdkTypeDataSource: SdkTypeDataSource,
    sdkVersionDataSource: SdkVersionDataSource,
) {
    fun getSdkInfo(): SdkInfo {
        val sdkInternalConfig: RuStoreInternalConfig = RuStoreInternalConfig.create(sdkTypeDataSource.context)

        return SdkInfo(
            sdkType = sdkInternalConfig.sdkType.value,
        )
    }
}
