/*
 * Builds a set of trust anchors by parsing each stored PEM certificate, with no name constraints.
 */
package ru.rustore.sdk.pay.internal

import java.security.cert.TrustAnchor

internal class TrustAnchorsFactory(
    private val certificates: CertificateChainValidator
) : Function0<Set<TrustAnchor>> {

    override fun invoke(): Set<TrustAnchor> =
        certificates.certificatePems.map {
            TrustAnchor(certificates.parseCertificate(it.byteInputStream()), null)
        }.toSet()
}
