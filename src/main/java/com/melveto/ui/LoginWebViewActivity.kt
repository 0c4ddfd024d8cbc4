package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityLoginWebViewBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.widget.SafeAlertDialog

import java.net.URLDecoder
import java.net.URLEncoder

class LoginWebViewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginWebViewBinding
    /**
     * Taken once in onCreate from BookPlayer.instance.preference, and written by
     * setMelvetoSession.
     */
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The !! throws if the application has no preference yet, so the activity cannot start
        // without one.
        pref = BookPlayer.instance.preference!!
        binding.progressBar1.visibility = View.INVISIBLE
        // Bridge and clients are installed before the first load so the opening page already sees
        // them; with no "url" extra nothing is loaded at all.
        initWebView()
        intent.getStringExtra("url")?.let { binding.webView.loadUrl(AppEnvironment.serverUrl(it)) }
    }

    /**
     * Back closes the screen instead of stepping back through the WebView history.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Request code 1 is the one kakaoLogin uses; only result code 10 is acted on, and any other
     * result leaves the current page as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //카카오 로그인 결과 받음
        if (requestCode == 1 && resultCode == 10) {
            melveto_login_for_kakao(data)
        }
    }

    private fun initWebView() {
        binding.webView.visibility = View.VISIBLE
        binding.webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Script sees this object as window.melvetoApp, and only its @JavascriptInterface methods
        // are callable from the page.
        binding.webView.addJavascriptInterface(MelvetoApp(), "melvetoApp")
        binding.webView.requestFocus(View.FOCUS_DOWN)
        // Taking focus on press and release lets page fields get keyboard input; returning false
        // still passes the touch on to the WebView for taps and scrolling.
        binding.webView.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    if (!view.hasFocus()) view.requestFocus()
                }
            }
            false
        }
        val settings = binding.webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true //자바스크립트로 새창 열기 허용
        settings.useWideViewPort = true //webview와 device 크기 지원
        settings.setSupportMultipleWindows(false) //멀티 윈도우를 사용하지 않고 현재 웹뷰에서 연다.
        settings.setSupportZoom(true) //화면 줌 사용할지 여부
        settings.builtInZoomControls = true //줌 표시줄 사용 여부

        //WebViewClient 등록
        binding.webView.webViewClient = MyWebViewClient()

        //WebChromeClient 등록
        setWebChromeClient()
    }

    private fun setWebChromeClient() {
        binding.webView.webChromeClient = object : WebChromeClient() {
            // A null message, the text "null" or "[error]\n\n" is cancelled without a dialog;
            // returning true tells the WebView the alert was handled here.
            override fun onJsAlert(webView: WebView, url: String, message: String?, result: JsResult): Boolean {
                // 자바스크립트 함수 발생 시
                if (message == null || message == "null" || message == "[error]\n\n") {
                    result.cancel()
                    return true
                }

                // The dialog cannot be dismissed, so the only way out is OK, which confirms the
                // alert and lets the script go on.
                SafeAlertDialog(webView.context)
                    .setTitle("내용")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, i: Int -> result.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()

                return true
            }

            // OK makes the page's confirm() return true and Cancel makes it return false; back
            // cannot dismiss it.
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // 자바스크립트 함수 발생 시 OK버튼과 NO버튼이 나타남
                SafeAlertDialog(view.context)
                    .setTitle("확인")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, i: Int -> result.confirm() }
                    .setNegativeButton(
                        android.R.string.cancel
                    ) { dialog: DialogInterface?, which: Int -> result.cancel() }
                    .setCancelable(false)
                    .create()
                    .show()

                return true
            }

            // A window.close() from the page ends the whole activity.
            override fun onCloseWindow(w: WebView) {
                this@LoginWebViewActivity.finish()
            }
        }
    }

    /**
     * A null intent throws at data!! and, like any other exception or a missing id or url, ends in
     * finish(). Otherwise the url is URL-decoded, then kakao_id (URL-encoded) and auth_type=kakao
     * are appended before the page loads through serverUrl.
     */
    private fun melveto_login_for_kakao(data: Intent?) {
        try {
            val id = data!!.getStringExtra("kakao_id")
            val url = data.getStringExtra("url")
            if (id != null && url != null) {
                val decode_url = URLDecoder.decode(url, "utf-8")

                var url_with_params = MelvetoURLUtil.appendParameter(decode_url, "kakao_id", URLEncoder.encode(id, "utf-8"))
                url_with_params = MelvetoURLUtil.appendParameter(url_with_params, "auth_type", "kakao")
                binding.webView.loadUrl(AppEnvironment.serverUrl(url_with_params))
            } else {
                finish()
            }
        } catch (e: Exception) { finish() }
    }

    // intent 스킴 처리
    private fun urlSchemeIntent(uriString: String): Boolean {
        // Only the data URI of the parsed intent is kept and opened with ACTION_VIEW; its extras,
        // package and component are dropped. A parse failure, a missing data URI or no matching
        // activity lands in the catch and returns false.
        return try {
            val intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
            val action = Intent.ACTION_VIEW
            val marketIntent = Intent(action, Uri.parse(intent.dataString))

            startActivity(marketIntent)
            true
        } catch (e: Throwable) {
            println("인식할 수 없는 Intent(\"" + uriString + "\") 입니다. ")
            false
        }
    }

    private inner class MelvetoApp {
        private var scripting = false

        @JavascriptInterface
        fun getOs(): String {
            return "android"
        }

        @JavascriptInterface
        fun getDeveloper(): String {
            return "booklive"
        }

        @JavascriptInterface
        fun getVersion(): String {
            return "3.0.31"
        }

        @JavascriptInterface
        fun getVersionInt(): String {
            return "30031"
        }

        @JavascriptInterface
        fun getSerial_num(): String {
            // Returns an empty string when no serial number is stored.
            return BookPlayer.instance.preference!!.serial_num ?: ""
        }

        @JavascriptInterface
        fun setSerial_num(serial_num: String?) {
            // A null from the page is stored as is and saved at once.
            BookPlayer.instance.preference!!.serial_num = serial_num
            BookPlayer.instance.preference!!.save()
        }

        @JavascriptInterface
        fun getDevicekey(): String {
            // Dashes are removed, so "ab-cd" becomes "abcd"; an unset key gives "".
            return BookPlayer.instance.preference!!.device_key?.replace("-".toRegex(), "") ?: ""
        }

        /**
         * A null or empty id or memberNum keeps the stored value, but save and device registration
         * run on every call; closeYN then ends the activity.
         */
        @JavascriptInterface
        fun setMelvetoSession(id: String?, memberNum: String?, closeYN: Boolean) {
            if (!id.isNullOrEmpty()) {
                pref.loginId = id
            }
            if (!memberNum.isNullOrEmpty()) {
                pref.memberNum = memberNum
            }
            pref.save()
            BookPlayer.registerMelvetoMemberDeviceInfo()

            if (closeYN) {
                onCloseLoginPage()
            }
        }

        fun onCloseLoginPage() {
            finish()
        }

        /**
         * Request code 1 routes the login screen's result back to onActivityResult.
         */
        @JavascriptInterface
        fun kakaoLogin(url: String?) {
            val intent = Intent(this@LoginWebViewActivity, KakaoLoginActivityV2::class.java)
            intent.putExtra("url", url)
            startActivityForResult(intent, 1)
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if ("about:blank" == url) return false

            if (url.startsWith("http://") || url.startsWith("https://")) { // http scheme 처리
                binding.webView.loadUrl(AppEnvironment.serverUrl(url))
                return true
            } else if (url.startsWith("intent://")) { // intent scheme 처리
                return urlSchemeIntent(url)
            }
            return false
        }

        override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            // The bar shows while a page loads and is hidden again in onPageFinished.
            binding.progressBar1.visibility = View.VISIBLE
        }

        override fun onPageFinished(webView: WebView, url: String) {
            super.onPageFinished(webView, url)
            binding.progressBar1.visibility = View.INVISIBLE
        }

        /**
         * The page proceeds only when the server certificate matches the one the util checks
         * against; otherwise the base class handles the error and cancels the load.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
            val sslCertificate = error?.certificate
            val certificate: java.security.cert.Certificate? =
                SSLCertificateUtil.convertSSLCertificateToCertificate(sslCertificate)
            if (SSLCertificateUtil.isPinnedServerCertificate(this@LoginWebViewActivity, certificate)) {
                // 사전정의된 ssl인증서와 서버로부터 받은 ssl 인증서가 일치할 경우 웹페이지를 읽는다.
                handler?.proceed()
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }
}
