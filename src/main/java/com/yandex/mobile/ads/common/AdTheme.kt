package com.yandex.mobile.ads.common

/**
 * Specifies an ad theme.
 */
public enum class AdTheme(
    public val value: String,
) {
    /**
     * Light theme.
     */
    LIGHT(value = "light"),

    /**
     * Dark theme.
     */
    DARK(value = "dark"),
}
