// Small replacement for the native-certificates library: reads the certificates that this OS trusts
// from its PEM bundle; the system property "nativecerts.bundle" names another file.
package org.jetbrains.nativecerts

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object NativeTrustedCertificates {
  private val bundles = listOf("/etc/ssl/certs/ca-certificates.crt", "/etc/pki/tls/certs/ca-bundle.crt", "/etc/ssl/cert.pem")

  @JvmStatic
  fun getCustomOsSpecificTrustedCertificates(): Collection<X509Certificate> {
    val path = System.getProperty("nativecerts.bundle") ?: bundles.firstOrNull { File(it).isFile } ?: return emptyList()
    return File(path).inputStream().use { input ->
      CertificateFactory.getInstance("X.509").generateCertificates(input).filterIsInstance<X509Certificate>()
    }
  }
}
