// Stand-in for the pay SDK maker's core module (config): which kind of app hosts the SDK.
package ru.rustore.sdk.core.config

import android.content.Context

class RuStoreInternalConfig private constructor(val sdkType: SdkType) {

    class SdkType(val value: String)

    companion object {
        /** The host kind is told by the framework classes the app's class loader holds. */
        private val hostMarkers = listOf(
            "com.unity3d.player.UnityPlayer" to "UNITY",
            "io.flutter.embedding.engine.FlutterEngine" to "FLUTTER",
            "com.facebook.react.ReactApplication" to "REACT_NATIVE",
        )

        fun create(context: Context): RuStoreInternalConfig {
            val loader = context.classLoader
            val type = hostMarkers.firstOrNull { (className, _) ->
                runCatching { Class.forName(className, false, loader) }.isSuccess
            }?.second ?: "NATIVE"
            return RuStoreInternalConfig(SdkType(type))
        }
    }
}
