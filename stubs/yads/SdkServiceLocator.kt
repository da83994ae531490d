// Stand-in for the Yandex ads SDK's service locator: holds the shared ad volume settings.
package yads

object SdkServiceLocator {
    private val adVolumeSettings = AdVolumeSettings()

    @JvmStatic
    fun getAdVolumeSettings(): AdVolumeSettings = adVolumeSettings
}

class AdVolumeSettings {
    @Volatile var volume: Float = 1f
    @Volatile var volumeMuted: Boolean = false
}
