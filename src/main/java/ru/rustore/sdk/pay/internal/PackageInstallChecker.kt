/*
 * Checks whether a package is installed by asking PackageManager for its info, and wraps the
 * answer in PackageInfoResult.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ru.rustore.sdk.pay.model.PackageName

class PackageInstallChecker(context: Context) {

    private val packageManager = context.packageManager

    fun isPackageInstalled(packageName: PackageName) =
        runCatching {
            // API 33 and above take PackageInfoFlags; older versions use the deprecated int-flags
            // overload.
            PackageInfoResult(isPackageInstalled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName.value, PackageManager.PackageInfoFlags.of(0)) != null
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName.value, 0) != null
            })
        }.getOrDefault(PackageInfoResult(isPackageInstalled = false))

}

/** Whether a package is on the device. */
data class PackageInfoResult(val isPackageInstalled: Boolean)
