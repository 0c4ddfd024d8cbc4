/*
 * Builds an HTTPS trust setup from certificates bundled as raw resources, and provides checks of a
 * server certificate against those same certificates. Every caller loads the certificates through
 * getPinnedCertificates, which parses each fixed resource id and drops any that fail. Nothing is
 * cached, so every call re-reads the resources.
 */
package com.melveto.hyoyeon.job

import android.content.Context
import android.net.http.SslCertificate

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.Arrays

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@Suppress("ObsoleteSdkInt", "MemberVisibilityCanBePrivate")
class SSLCertificateUtil {
    companion object {
        /**
         * This does anything only when BookPlayer.hasNougat() returns false and at least one
         * certificate parses. Otherwise the default socket factory is left unchanged.
         */
        fun registerSSLCertificate(context: Context) {
            if (!BookPlayer.hasNougat()) {
                val trustedCertificates = getPinnedCertificates(context)

                if (trustedCertificates.isNotEmpty()) {
                    val trustSslContext =
                        KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                            // Loading with null input creates an empty store. The store therefore
                            // holds just the pinned certificates and none of the system ones.
                            load(null, null)

                            // Aliases are ca0, ca1 and so on, by position in the parsed list.
                            // Failed parses are removed first, so an index need not match the
                            // resource's place in getPinnedCertificateResIds.
                            trustedCertificates.forEachIndexed { index, certificate ->
                                setCertificateEntry("ca$index", certificate)
                            }
                        }.run {
                            TrustManagerFactory.getInstance(
                                TrustManagerFactory.getDefaultAlgorithm(),
                            ).apply { init(this@run) }.trustManagers
                        }.run {
                            SSLContext.getInstance("TLS").apply { init(null, this@run, SecureRandom()) }
                        }

                    // HttpsURLConnection instances created after this use the factory unless a
                    // connection sets its own. Their server chains must then validate against the
                    // pinned certificates.
                    HttpsURLConnection.setDefaultSSLSocketFactory(trustSslContext.socketFactory)
                }
            }
        }

        /**
         * Contains local pinned certificates.
         *
         * @return local resource ids for each certificate
         */
        fun getPinnedCertificateResIds(): IntArray = intArrayOf(R.raw.melveto_251119, R.raw.melveto_261121, R.raw.melveto_biz_260530)

        /**
         * Retrieves the local pinned certificates to be trusted.
         */
        fun getPinnedCertificates(context: Context): List<Certificate> =
            getPinnedCertificateResIds().map { resId ->
                getCertificateRawResource(context, resId)
            }.filterNotNull()

        /**
         * Retrieves certificate for the provided resource id
         *
         * @param context application context
         * @param resId certificate resource id
         */
        fun getCertificateRawResource(context: Context, resId: Int): Certificate? {
            val certificateFactory = CertificateFactory.getInstance("X.509")

            val rawResource = context.resources.openRawResource(resId)
            try {
                // A parse failure is logged and yields null, which getPinnedCertificates filters
                // out. The finally block closes the stream in every case.
                return certificateFactory.generateCertificate(rawResource)
            } catch (e: CertificateException) {
                e.printStackTrace()
            } finally {
                try {
                    rawResource.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return null
        }

        /**
         * Attempts to extract a [Certificate] object from an [SslCertificate] object. Returns null if unable to do so.
         */
        fun convertSSLCertificateToCertificate(sslCert: SslCertificate?): Certificate? {
            if (sslCert == null) {
                return null
            }

            val bundle = SslCertificate.saveState(sslCert)
            // The result is null when no bundle is returned, when the bundle has no bytes under
            // this key, or when the bytes don't parse as X.509.
            return bundle?.getByteArray("x509-certificate")?.let { x509Bytes ->
                try {
                    val certFactory = CertificateFactory.getInstance("X.509")
                    certFactory.generateCertificate(ByteArrayInputStream(x509Bytes))
                } catch (e: CertificateException) {
                    e.printStackTrace()
                    null
                }
            }
        }

        /**
         * Compares the certificate content of two [Certificate] objects.
         */
        fun certificateEquals(
            cert: Certificate?,
            otherCert: Certificate?,
        ): Boolean {
            if (cert != null && otherCert != null) {
                // Certificates match only when their encoded bytes are identical. A null on either
                // side, including both, is no match.
                return Arrays.equals(cert.encoded, otherCert.encoded)
            }
            return false
        }

        /**
         * Checks if the provided [Certificate] object is an instance of an approved pinned certificate.
         */
        fun isPinnedServerCertificate(
            context: Context,
            serverCertificate: Certificate?,
        ): Boolean {
            if (serverCertificate == null) {
                return false
            }

            val localPinnedCertificates = getPinnedCertificates(context)
            // When no pinned certificate parses, every server certificate is rejected.
            if (localPinnedCertificates.isEmpty()) {
                return false
            }

            return localPinnedCertificates.any { localCert ->
                certificateEquals(localCert, serverCertificate)
            }
        }
    }
}
