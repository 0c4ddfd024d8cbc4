/*
 * Shows a terms page from the server in a WebView, with a back button that finishes the Activity.
 * The progress bar is hidden when a page finishes loading. An SSL error lets the load go on only
 * when SSLCertificateUtil reports the server's certificate as pinned; otherwise the default
 * WebViewClient handling applies.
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
import com.melveto.bookplayer.databinding.ActivityAccessTermsBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil

class AccessTermsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAccessTermsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccessTermsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.accessTermsBackBtn.setOnClickListener {
            finish()
        }

        showWebViewAccessTerms()
    }

    private fun showWebViewAccessTerms() {
        // Fixing textZoom at 100 keeps page text at its own size whatever the system font scale
        // is.
        binding.webViewAppSetting.settings.textZoom = 100
        binding.webViewAppSetting.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                binding.progressBarAppSetting.visibility = View.INVISIBLE
                super.onPageFinished(view, url)
            }

            /**
             * SSLERROR発生時
             * ・セキュリティ証明書をチェック
             */
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                val certificate = error?.certificate
                // A null error gives a null certificate here, and the result passed to
                // isPinnedServerCertificate decides whether the load proceeds.
                val convertCertificate = SSLCertificateUtil.convertSSLCertificateToCertificate(certificate)
                val isPinned = SSLCertificateUtil.isPinnedServerCertificate(this@AccessTermsActivity, convertCertificate)
                if (isPinned) {
                    // ピン証明書と一致した場合アクセスを許可する
                    handler?.proceed()
                } else {
                    // The default WebViewClient handling cancels the load, so an unpinned
                    // certificate leaves the page unshown.
                    super.onReceivedSslError(view, handler, error)
                }
            }
        }

        binding.webViewAppSetting.loadUrl(AppEnvironment.serverUrl("https://www.ebooks.example/book/app/notice_view.asp?num=24007"))
    }
}
