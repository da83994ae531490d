package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.user.profile.model.UserProfile

/** The session in use, if one is loaded. */
internal class ActiveSessionDataSource(val dataSource: AtomicReference<SessionEntity?> = AtomicReference(null))

/** The anonymous token last received. */
internal class CachedAnonymousSessionDataSource(val dataSource: AtomicReference<String?> = AtomicReference(null))

/** The URL of a web session, when the pay sheet opened one. */
internal class CachedWebSessionDataSource(val dataSource: AtomicReference<Url?> = AtomicReference(null))

/** Whether the session came with the store's branding. */
internal class PurchaseBrandingDataSource(@Volatile var flag: SessionUrlFlag = SessionUrlFlag(false)) {
    fun setSessionUrl(flag: SessionUrlFlag) {
        this.flag = flag
    }
}

internal data class SessionUrlFlag(val value: Boolean)

/** The RuStore user signed in on the device, read from the store app's user profile. */
internal class RemoteAuthorizedSessionDataSource(val userProfileSource: UserInfoSource) {
    /**
     * The profile is asked for under this app's own package name, not the store app's.
     */
    fun getUserProfile(): Single<UserProfile> =
        userProfileSource.userProfileProvider.getUserProfile(packageName = userProfileSource.context.packageName)
}

/** Turns a user profile into the user shown on the pay sheet. */
internal class RemoteUserProfileDataSource {
    /**
     * A missing avatar URL stays null; it never becomes a Url with empty text.
     */
    fun map(profile: UserProfile): UserInfo = UserInfo(name = profile.name, avatarUrl = profile.avatarUrl?.let(::Url))
}

/** The app's package and signing certificate, sent when an anonymous token is asked for. */
internal class AppInfoProvider(val app: Context) {
    /**
     * Read anew on every access. GET_SIGNING_CERTIFICATES exists only from API 28 (P), so older
     * devices ask for signatures alone.
     */
    val packageInfo: PackageInfo
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES)
        } else {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
        }
}

/** The SHA-256 of the app's first signing certificate, in hex; empty when the app has none. */
internal fun PackageInfo.signature(): String {
    // From API 28 the first current signer is used. Below 28, or when signingInfo gives no signer,
    // the older signatures array is used instead.
    val signingCertificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners?.firstOrNull() else null
    @Suppress("DEPRECATION")
    val certificate = signingCertificate ?: signatures?.firstOrNull() ?: return ""
    // SHA-256 gives 32 bytes. Each byte goes through HexByteFormatter, and the parts are joined
    // with no separator.
    return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("", transform = HexByteFormatter)
}

/** An id made once per installation, kept in the SDK's preferences. */
internal class LocalUserIdDataSource(private val context: Context) {
    fun get(): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The first call makes a random UUID and stores it, and later calls return the stored id.
        // apply() writes to disk in the background, but the value is readable from the preferences
        // at once.
        return preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }

    private companion object {
        const val PREFERENCES = "ru.rustore.sdk.pay"
        const val KEY = "localUserId"
    }
}

internal data class AnonymousToken(val token: String, val paymentToken: String, val config: Map<String, String>)

/** Asks the server for an anonymous token (`v2/monetization/api/token/anonymous`). */
internal class AnonymousSessionRepository(
    private val httpClient: HttpClient,
    private val appInfoProvider: AppInfoProvider,
    private val localUserIdDataSource: LocalUserIdDataSource,
) {
    /** The token, the payment token and the settings the server sends with them. */
    fun getToken(): Single<AnonymousToken> {
        // The local user id is read, and made on first use, before the request is built.
        val (baseUrl, request) = AnonymousTokenRequestLambda(appInfoProvider, localUserIdDataSource.get()).invoke()
        return httpClient.execute(baseUrl, request).map { response ->
            val body = JSONObject(response.body).getJSONObject("body")
            // config may be absent, which gives an empty map. A missing paymentToken gives an
            // empty string.
            val config = body.optJSONObject("config")
            AnonymousToken(
                token = body.getString("token"),
                paymentToken = body.optString("paymentToken"),
                config = buildMap { config?.keys()?.forEach { put(it, config.getString(it)) } },
            )
        }
    }
}
