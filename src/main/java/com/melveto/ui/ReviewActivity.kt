/*
 * Shows a review page for a series, a serial or a single book inside a WebView, and lets that
 * page's scripts read and change stored login and device values through a JavaScript bridge.
 * onCreate reads the item numbers from the intent, sets up the WebView, and loads one review URL.
 * The bridge can start a login activity with request code 1. When that activity returns result
 * code 10, onActivityResult rebuilds the page URL with login parameters and reloads the WebView.
 * The activity, the bridge and the login flow all read and write the same Preference object.
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityReviewBinding
import com.melveto.hyoyeon.job.SSLCertificateUtil

import java.net.URLDecoder
import java.net.URLEncoder

class ReviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReviewBinding
    private lateinit var pref: Preference
    /**
     * These come from intent extras. onCreate checks them in a fixed order: series_num first, then
     * serial_num, then book_num as the fallback.
     */
    private var book_num: String? = null
    private var series_num: String? = null
    private var serial_num: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The !! throws if BookPlayer has no preference yet, so the app must set it up before this
        // screen opens.
        pref = BookPlayer.getInstance().preference!!

        book_num = intent.getStringExtra("book_num")
        series_num = intent.getStringExtra("series_num")
        serial_num = intent.getStringExtra("serial_num")

        binding.reviewMenu.backBtn.setOnClickListener { finish() }

        initWebView()

        // 시리즈 리뷰인경우
        if (!series_num.isNullOrEmpty()) {
            val reviewUrl = "https://www.reviews.example/mRoute.asp?site=melveto&page_type=review"
            val url = MelvetoURLUtil.appendParameter(reviewUrl, "series_num", series_num)
            // The member number is added before serverUrl wraps the address, so the member
            // parameter is part of the URL that serverUrl receives.
            binding.webView.loadUrl(AppEnvironment.serverUrl(MelvetoURLUtil.appendMemberNum(url)))
        }
        // 스토리큐브인경우
        else if (!serial_num.isNullOrEmpty()) {
            val reviewUrl = "https://www.reviews.example/mRoute.asp?site=storycube&page_type=review"
            val url = MelvetoURLUtil.appendParameter(reviewUrl, "serial_num", serial_num)
            binding.webView.loadUrl(AppEnvironment.serverUrl(MelvetoURLUtil.appendMemberNum(url)))
        }
        // 싱글 책 리뷰인경우
        else {
            val reviewUrl = "https://www.reviews.example/mRoute.asp?site=melveto&page_type=review"
            // book_num is passed even when it is null, because this branch is taken whenever the
            // other two extras are null or empty.
            val url = MelvetoURLUtil.appendParameter(reviewUrl, "book_num", book_num)
            binding.webView.loadUrl(AppEnvironment.serverUrl(MelvetoURLUtil.appendMemberNum(url)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one kakaoLogin uses in startActivityForResult. Any other
        // request code or result code is ignored.
        if (requestCode == 1 && resultCode == 10) {
            bookcubeloginForKakao(data)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val settings = binding.webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true //스크립트로 윈도우를 자동으로 열지 여부
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(false) //멀티 윈도우 사용 여부
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.domStorageEnabled = true

        binding.webView.webViewClient = MyWebViewClient()
        // Page scripts reach the bridge methods as window.melvetoApp, so this name must match the
        // name the web page uses.
        binding.webView.addJavascriptInterface(MelvetoApp(), "melvetoApp")
    }

    private inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Both overloads send the URL to handlerUri. A false result lets the WebView load the
            // URL itself.
            return handlerUri(Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // The !! throws if the request has no URL.
            return handlerUri(request.url!!)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            binding.progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            binding.progressBar.visibility = View.INVISIBLE
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {

            val sslCertificate = error?.certificate
            val convertCertificate = SSLCertificateUtil.convertSSLCertificateToCertificate(sslCertificate)
            // The load continues only if the helper matches the server certificate against the
            // pinned one. Otherwise the default handler runs, and it cancels the load.
            if (SSLCertificateUtil.isPinnedServerCertificate(this@ReviewActivity, convertCertificate)) {
                handler?.proceed()
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }

        private fun handlerUri(uri: Uri): Boolean {
            return false
        }
    }


    private inner class MelvetoApp {

        @JavascriptInterface
        fun getOS(): String {
            return "android"
        }

        @JavascriptInterface
        fun getDeveloper(): String {
            return "example-dev"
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
        fun getB2bmid(): String {
            // A missing value comes back as an empty string, so scripts never receive null.
            return BookPlayer.getInstance().preference!!.b2bmid ?: ""
        }

        @JavascriptInterface
        fun setB2bmid(b2bmid: String?) {
            val preference = BookPlayer.getInstance().preference
            preference!!.b2bmid = b2bmid
            // save() is called after each change so that the new value is stored.
            BookPlayer.getInstance().preference!!.save()
        }

        @JavascriptInterface
        fun getSerial_num(): String {
            return BookPlayer.getInstance().preference!!.serial_num ?: ""
        }

        @JavascriptInterface
        fun setSerial_num(serial_num: String?) {
            val preference = BookPlayer.getInstance().preference
            preference!!.serial_num = serial_num
            BookPlayer.getInstance().preference!!.save()
        }

        @JavascriptInterface
        fun getDevicekey(): String {
            val key = BookPlayer.getInstance().preference!!.device_key
            // Hyphens are removed before the key is returned, so "ab-12-cd" becomes "ab12cd".
            return key?.replace("-".toRegex(), "") ?: ""
        }

        @JavascriptInterface
        fun kakaoLogin(url: String?) {
            val i = Intent(this@ReviewActivity, KakaoLoginActivityV2::class.java)
            i.putExtra("url", url)
            // The url is stored as an extra so the login activity can send it back.
            // bookcubeloginForKakao later reads it from the result.
            startActivityForResult(i, 1)
        }

        @JavascriptInterface
        fun setMelvetoSession(id: String?, memberNum: String?, closeYN: Boolean) {

            // A null or empty value leaves the stored field as it is. For example, id "user" with
            // memberNum "" changes only loginId.
            if (!id.isNullOrEmpty()) {
                pref.loginId = id
            }

            if (!memberNum.isNullOrEmpty()) {
                pref.memberNum = memberNum
            }

            // Both fields are cleared only when both arguments are empty strings. If both are
            // null, nothing changes.
            if (id == "" && memberNum == "") {
                pref.loginId = ""
                pref.memberNum = ""
            }

            pref.save()

            // This runs after save, so the registration sees the updated login values.
            BookPlayer.registerMelvetoMemberDeviceInfo()

            if (closeYN) {
                onCloseLoginPage()
            }
        }

        fun onCloseLoginPage() {
        }

    }

    /**
     * Turns the login result into a reloaded page. Any exception, including a null data intent or
     * a null device_key, closes the screen through the catch block.
     */
    private fun bookcubeloginForKakao(data: Intent?) {
        try {
            val kakao_id = data!!.getStringExtra("kakao_id")
            val url = data.getStringExtra("url")

            if (kakao_id != null && url != null) {
                // The returned url is still encoded, so it is decoded once before parameters are
                // added. kakao_id and device_name are encoded as they are appended.
                val reqUrl = URLDecoder.decode(url, "utf-8")
                var newUrl = MelvetoURLUtil.appendParameter(reqUrl, "kakao_id", URLEncoder.encode(kakao_id, "utf-8"))
                newUrl = MelvetoURLUtil.appendParameter(newUrl, "auth_type", "kakao")
                newUrl = MelvetoURLUtil.appendParameter(newUrl, "device_key", pref.device_key!!.replace("-".toRegex(), ""))
                newUrl = MelvetoURLUtil.appendParameter(newUrl, "device_name", URLEncoder.encode(Build.MODEL, "utf-8"))
                binding.webView.loadUrl(AppEnvironment.serverUrl(newUrl))
            } else {
                // If either extra is missing, the screen closes and no page is loaded.
                finish()
            }

        } catch (ignore: Exception) {
            finish()
        }
    }
}
