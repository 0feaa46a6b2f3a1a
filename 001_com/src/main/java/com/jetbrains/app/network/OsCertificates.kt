/*
 * Builds an X509 trust manager that trusts both the JVM's default issuers and the certificates
 * from the operating system's native store. The internal entry point wraps the builder and turns
 * any exception into a logged warning and a null result, so callers must handle null.
 */
package com.jetbrains.app.network

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.jetbrains.nativecerts.NativeTrustedCertificates

private val logger = Logger.tag("OsCertificates")

internal fun getTrustManagerWithOsCerts(): X509TrustManager? {
  return try {
    getTrustManagerWithOsCertsImpl()
  }
  catch (e: Exception) {
    logger.warn("Failed to get trust manager with OS certificates", e)
    null
  }
}

private fun getTrustManagerWithOsCertsImpl(): X509TrustManager {
  val osCertificates = NativeTrustedCertificates.getCustomOsSpecificTrustedCertificates()
  val defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  defaultTrustManagerFactory.init(null as KeyStore?)
  val defaultTrustManager = defaultTrustManagerFactory.trustManagers
  // If the default factory yields zero or several X509 trust managers, singleOrNull gives null and
  // only the OS certificates end up trusted.
  val defaultTrustManagerCerts = defaultTrustManager.filterIsInstance<X509TrustManager>().singleOrNull()?.acceptedIssuers ?: emptyArray<X509Certificate>()

  val certs = defaultTrustManagerCerts + osCertificates
  val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
  // Loading with null streams creates an empty store, which must happen before entries are added.
  keyStore.load(null, null)

  // Alias is the subject name plus the SHA-256 hex of the encoding, so different certificates with
  // one subject stay separate and a certificate present in both sources collapses into one entry.
  certs.forEach { certificate ->
    keyStore.setCertificateEntry(certificate.subjectX500Principal.toString() + "-" + certificate.encoded.toHashString(),
                                 certificate)
  }

  val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  trustManagerFactory.init(keyStore)
  val trustManager = trustManagerFactory.trustManagers
  return trustManager.filterIsInstance<X509TrustManager>().single()
}

private fun ByteArray.toHashString(): String {
  val digest = MessageDigest.getInstance("SHA256")
  val hash = digest.digest(this)
  return hash.toHexString()
}
