/*
 * Decides whether a WebView may continue after a TLS error. When the only problem is an untrusted
 * issuer, the server certificate is paired with each bundled trusted certificate. Each two-element
 * path is checked by the PKIX validator against the validator's trust anchors, and the first path
 * that validates lets the load proceed. Every other outcome, including a null error, a missing
 * certificate encoding or a parse failure, is reported with the primary error code and host and
 * then cancelled.
 */
package ru.rustore.sdk.pay.internal

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import java.io.ByteArrayInputStream
import java.net.URL
import java.security.GeneralSecurityException
import java.security.cert.CertPathValidator
import java.security.cert.PKIXParameters

internal class WebViewSslErrorHandler(
    private val chainValidator: CertificateChainValidator,
    private val logger: CrashReporter,
) {

    fun handleSslError(handler: SslErrorHandler, e: SslError?) {
        // Only an untrusted-issuer error alone is retried against the bundled trust anchors
        if (e != null &&
            e.hasError(SslError.SSL_UNTRUSTED) &&
            !e.hasError(SslError.SSL_IDMISMATCH) &&
            !e.hasError(SslError.SSL_EXPIRED) &&
            !e.hasError(SslError.SSL_NOTYETVALID) &&
            !e.hasError(SslError.SSL_DATE_INVALID) &&
            !e.hasError(SslError.SSL_INVALID)
        ) {
            // saveState stores the certificate's X.509 encoding under the "x509-certificate" key.
            // When the bundle has no bytes there, the method falls through to cancel.
            val certBundle = SslCertificate.saveState(e.certificate)
            certBundle.getByteArray("x509-certificate")?.let { certBytes ->
                try {
                    val chain = chainValidator.parseCertificate(ByteArrayInputStream(certBytes))
                    val intermediateCheck = chainValidator.trustedCertificates.value
                        .any {
                            try {
                                // The path lists the server certificate first and the candidate
                                // issuer second. A candidate that fails any check returns false,
                                // so the next one is tried.
                                val path = chainValidator.certificateFactory.value.generateCertPath(listOf(chain, it))
                                val validationParams = PKIXParameters(chainValidator.trustAnchors.value)
                                // With revocation checking off, validation makes no CRL or OCSP
                                // lookup.
                                validationParams.isRevocationEnabled = false

                                val validator = CertPathValidator.getInstance("PKIX")
                                validator.validate(path, validationParams)

                                true
                            } catch (e: GeneralSecurityException) {
                                false
                            }
                        }
                    if (intermediateCheck) {
                        handler.proceed()
                        // Returning here skips both the report and the cancel below.
                        return
                    }
                } catch (ignore: GeneralSecurityException) {
                }
            }
        }

        // Only the host is logged, not the full URL, and a malformed or missing URL logs
        // host=null.
        val host = e?.url?.let {
            runCatching { URL(it).host }.getOrNull()
        }
        logger.tracer.report(
            IllegalStateException(
                "WebView ssl error cancelled: primaryError=${e?.primaryError}, host=$host"
            )
        )
        handler.cancel()
    }
}
