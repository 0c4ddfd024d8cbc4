/*
 * Shows the privacy policy in a WebView, and the back button finishes the activity. The page
 * address is a fixed URL passed through AppEnvironment.serverUrl. The progress bar is hidden once
 * a page finishes loading. On a TLS error the load goes ahead only when SSLCertificateUtil accepts
 * the server certificate as the pinned one; otherwise the default WebViewClient handling applies.
 */
package com.melveto.ui

import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.databinding.ActivityPrivacyPolicyBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil

class PrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPrivacyPolicyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.privacyPolicyBackBtn.setOnClickListener {
            finish()
        }

        showWebViewPrivacyPolicy()
    }

    private fun showWebViewPrivacyPolicy() {
        // Fixes text scaling at 100%, independent of the system font size setting.
        binding.webViewAppSetting.settings.textZoom = 100
        binding.webViewAppSetting.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // INVISIBLE rather than GONE keeps the bar's layout space, so the page does not
                // shift.
                binding.progressBarAppSetting.visibility = View.INVISIBLE

                super.onPageFinished(view, url)
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
                // The platform certificate is converted so the pin check can compare it as an
                // X.509 certificate.
                val sslCertificate = error?.certificate
                val x509Certificate = SSLCertificateUtil.convertSSLCertificateToCertificate(sslCertificate)

                // Only proceed when the server presents the pinned certificate
                if (SSLCertificateUtil.isPinnedServerCertificate(
                        this@PrivacyPolicyActivity,
                        x509Certificate
                    )
                ) {
                    handler?.proceed()
                } else {
                    // The base WebViewClient cancels the request, so a mismatched certificate
                    // leaves the page unloaded.
                    super.onReceivedSslError(view, handler, error)
                }
            }
        }

        binding.webViewAppSetting.loadUrl(AppEnvironment.serverUrl("https://www.ebookshop.example/book/app/privacy.asp"))
    }
}
