/*
 * Shows a server page in a WebView that the activity sets up itself, opened from an optional "url"
 * extra that is passed through AppEnvironment.serverUrl before loading. onCreate inflates the
 * layout, calls initWebView, which sets focus handling, settings and MyWebViewClient and then
 * installs the chrome client, and only after that loads the page. JavaScript alert and confirm
 * calls are answered with native dialogs, and window.close() ends the activity. Link navigations
 * are sent back through serverUrl, and certificate errors are let through only when
 * SSLCertificateUtil accepts the certificate as pinned.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.net.http.SslError
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.databinding.ActivityWebViewBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.widget.SafeAlertDialog

class WebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebViewBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.progressBar1.visibility = ProgressBar.INVISIBLE

        initWebView()

        // Without the extra, nothing is loaded and the WebView stays empty.
        val url = intent.getStringExtra("url")
        if (url != null) {
            binding.webView.loadUrl(AppEnvironment.serverUrl(url))
        }
    }

    /**
     * Back always closes the screen; it never steps back through the WebView's page history.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun initWebView() {
        binding.webView.run {
            visibility = View.VISIBLE
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            requestFocus(View.FOCUS_DOWN)

            // Asking for focus on press and release lets page inputs take focus and the keyboard.
            // Returning false leaves the touch for the WebView to handle as usual.
            setOnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                        if (!view.hasFocus()) {
                            view.requestFocus()
                        }
                    }
                }
                false
            }

            settings.run {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                useWideViewPort = true
                setSupportMultipleWindows(false)
                setSupportZoom(true)
                builtInZoomControls = true
            }

            webViewClient = MyWebViewClient()
        }

        setWebChromeClient()
    }

    private fun setWebChromeClient() {

        binding.webView.let {
            it.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView,
                    url: String,
                    message: String?,
                    result: JsResult
                ): Boolean {
                    // Null, the literal text "null" and "[error]\n\n" are dropped without a
                    // dialog. cancel() still answers the JsResult so the page's script can go on.
                    if (message == null || message == "null" || message == "[error]\n\n") {
                        result.cancel()
                        return true
                    }
                    // The dialog can't be cancelled, so the only way out is OK, and OK always
                    // calls confirm(). The page never stays waiting on the alert.
                    SafeAlertDialog(view.context).setTitle("내용")
                        .setMessage(message)
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialog, which -> result.confirm() }
                        .setCancelable(false)
                        .create().show()
                    return true
                }

                override fun onJsConfirm(
                    view: WebView,
                    url: String,
                    message: String,
                    result: JsResult
                ): Boolean {
                    // OK makes the page's confirm() return true through result.confirm(), and
                    // Cancel makes it return false through result.cancel().
                    SafeAlertDialog(view.context).setTitle("확인").setMessage(message)
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialog, which -> result.confirm() }
                        .setNegativeButton(android.R.string.cancel,
                            DialogInterface.OnClickListener { dialog, which -> result.cancel() }
                        )
                        .setCancelable(false)
                        .create().show()
                    return true
                }

                override fun onCloseWindow(w: WebView) {
                    finish()
                }
            }
        }

    }

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * about:blank loads as usual. Every other URL gets rewritten by serverUrl and loaded again
         * in the same WebView. Returning true drops the original request.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if ("about:blank" == url) return false
            binding.webView.loadUrl(AppEnvironment.serverUrl(url))
            return true
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // SSL 인증서 검증 실패 처리

            val cert = SSLCertificateUtil.convertSSLCertificateToCertificate(error?.certificate)
            // Only a pinned certificate lets the load go on. Any other error falls back to
            // WebViewClient's default, which cancels the load.
            if(SSLCertificateUtil.isPinnedServerCertificate(this@WebViewActivity, cert)) {
                handler?.proceed()
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }
}
