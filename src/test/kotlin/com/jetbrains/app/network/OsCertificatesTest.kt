/*
 * Tests getTrustManagerWithOsCerts, which reads a PEM bundle from the path in the
 * nativecerts.bundle system property. The first test checks that a certificate held only by that
 * bundle is trusted on top of the JVM's default issuers. The second checks that an unreadable
 * bundle gives null and one warning on the java.util.logging logger named OsCertificates. Each
 * test instance gets a fresh temp directory. cleanUp clears the JVM-wide property and deletes the
 * directory so that neither carries into other tests.
 */
package com.jetbrains.app.network

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class OsCertificatesTest {
  private val dir = Files.createTempDirectory("os-certs").toFile()

  @AfterEach
  fun cleanUp() {
    System.clearProperty("nativecerts.bundle")
    dir.deleteRecursively()
  }

  /** A self-signed certificate made by the JDK's keytool, as PEM. */
  private fun selfSignedPem(): File {
    // Uses the keytool of the JDK that runs the tests.
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val store = File(dir, "store.p12").path
    val pem = File(dir, "os.pem")
    // The two runs share one store and password. The first creates an EC key pair with a
    // self-signed certificate valid for 2 days, and the second exports that certificate as PEM
    // (-rfc).
    for (args in listOf(listOf("-genkeypair", "-alias", "os", "-keyalg", "EC", "-dname", "CN=Only the OS trusts me", "-validity", "2"),
                        listOf("-exportcert", "-rfc", "-alias", "os", "-file", pem.path))) {
      val process = ProcessBuilder(listOf(keytool) + args + listOf("-keystore", store, "-storepass", "password"))
        .redirectErrorStream(true).start()
      process.inputStream.readAllBytes()
      assertEquals(0, process.waitFor())
    }
    return pem
  }

  @Test
  fun `trust manager accepts a certificate that only the OS bundle holds`() {
    val pem = selfSignedPem()
    val certificate = pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    // init with a null KeyStore gives the JVM's default trust store, and single fails unless it
    // yields exactly one X509TrustManager.
    val jvmOnly = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().single()
    // Baseline: the default trust manager alone rejects the certificate.
    assertThrows(Exception::class.java) { jvmOnly.checkServerTrusted(arrayOf(certificate), "ECDHE_ECDSA") }

    System.setProperty("nativecerts.bundle", pem.path)
    val trustManager = getTrustManagerWithOsCerts()!!
    trustManager.checkServerTrusted(arrayOf(certificate), "ECDHE_ECDSA")
    // The combined manager has exactly one more accepted issuer than the default, which is the
    // certificate from the bundle.
    assertEquals(jvmOnly.acceptedIssuers.size + 1, trustManager.acceptedIssuers.size)
  }

  @Test
  fun `an unreadable OS bundle is logged through the app logger and gives null`() {
    val records = mutableListOf<LogRecord>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { records += record }
      override fun flush() {}
      override fun close() {}
    }
    val julLogger = java.util.logging.Logger.getLogger("OsCertificates")
    julLogger.addHandler(handler)
    try {
      System.setProperty("nativecerts.bundle", File(dir, "missing.pem").path)
      assertNull(getTrustManagerWithOsCerts())
    }
    finally {
      // The handler is removed in finally, even when an assertion fails, so records from later
      // tests are not collected here.
      julLogger.removeHandler(handler)
    }
    // single requires that the failure is logged exactly once.
    val record = records.single()
    assertEquals(Level.WARNING, record.level)
    assertEquals("Failed to get trust manager with OS certificates", record.message)
    assertEquals(java.io.FileNotFoundException::class.java, record.thrown.javaClass)
  }
}
