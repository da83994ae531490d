/*
 * Returns an X.509 CertificateFactory from the JCA each time it is invoked.
 */
package ru.rustore.sdk.pay.internal

import java.security.cert.CertificateFactory

object CertificateFactoryProvider : () -> CertificateFactory {

    override fun invoke(): CertificateFactory = CertificateFactory.getInstance("X.509")

}
