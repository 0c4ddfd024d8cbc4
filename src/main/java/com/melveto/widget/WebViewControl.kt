/*
 * A WebView tied to an AppCompatActivity that handles page JavaScript dialogs, popup windows, file
 * uploads and fullscreen video itself. The constructor installs a single WebChromeClient whose
 * callbacks share state with this view. Popups become zero-size child WebViews with their own link
 * and certificate handling. File requests store a pending callback and launch an image picker
 * whose result must come back through uploadImage. Custom views are placed in a black container
 * over the activity's decor view, with orientation forced to landscape until they are hidden.
 * loadUrl records the requested URL and a scheme-and-host title before loading.
 */
package com.melveto.widget

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.AppEnvironment
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.ui.WebViewActivity
import java.net.URISyntaxException
import java.security.cert.Certificate

class WebViewControl : WebView {
    /**
     * Requested orientation captured when a custom view is shown and restored in onHideCustomView.
     */
    private var mOriginalOrientation: Int = 0
    /**
     * Set from the constructor's context; window flags, orientation and the image picker all go
     * through it.
     */
    private lateinit var mActivity: AppCompatActivity

    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Non-null exactly while a custom view is on screen, which lets the show and hide callbacks
     * ignore a second show or a stray hide.
     */
    private var mCustomView: View? = null

    private var mFullscreenContainer: FrameLayout? = null

    /**
     * Scheme and host of the last URL given to loadUrl or setUrlPage, or null when that URL is not
     * http or https.
     */
    var titlePage: String? = null
    private var urlPage: String? = null

    fun getUrlPage(): String? {
        return urlPage
    }

    /**
     * Pending legacy single-Uri callback and the newer array callback; uploadImage answers each
     * one once and then clears it.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    constructor(ctx: Context) : this(ctx, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        // A context that is not an AppCompatActivity makes this cast throw, so the view can't be
        // built from an application context.
        mActivity = context as AppCompatActivity
        this.setWebChromeClient()

    }

    private fun setWebChromeClient() {
        super.setWebChromeClient(object : WebChromeClient() {
            @Override
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String?,
                result: JsResult
            ): Boolean {
                // Null messages, the literal text "null" and one fixed error text are cancelled
                // without a dialog. Any other message gets a non-cancelable dialog whose OK button
                // confirms.
                return if (message != null && "null" != message && "[error]\n\n" != message) {
                    // view.getContext() is typed as Context, so the Context constructor is chosen
                    // and show() checks the process list rather than activity state.
                    SafeAlertDialog(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which -> result.confirm() })
                        .setCancelable(false)
                        .show()
                    true
                } else {
                    result.cancel()
                    true
                }
            }

            @Override
            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // Built through create() so the stored AlertDialog can be blocked from cancelling
                // by an outside touch or Back, leaving OK and Cancel as the only ways to resolve
                // the result. It is shown directly, bypassing the liveness check in
                // SafeAlertDialog.show().
                val alertDialog: Dialog? = SafeAlertDialog(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which -> result.confirm() })
                    .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which -> result.cancel() })
                    .create()
                    .alertDialog
                alertDialog!!.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
                alertDialog.show()
                return true
            }

            @Override
            override fun onCloseWindow(window: WebView) {
                // Removes the popup WebView that onCreateWindow added as a child.
                this@WebViewControl.removeView(window)
            }

            @Override
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {

                try {
                    // Each popup gets its own WebView with JavaScript on; its chrome client
                    // removes and destroys it when the page closes the window.
                    val childWebView = WebView(this@WebViewControl.getContext())
                    childWebView.getSettings().setJavaScriptEnabled(true)
                    childWebView.setWebChromeClient(object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView) {
                            this@WebViewControl.removeView(window)
                            window.destroy()
                        }
                    })
                    childWebView.setWebViewClient(object : WebViewClient() {
                        @Override
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            // Links with a fixed book-page prefix open WebViewActivity with the
                            // URL as both extra and action. They count as handled even when
                            // starting the activity fails.
                            if (url.startsWith("https://pre.store.example/epub.php?book_num=")) {
                                try {
                                    val intent = Intent(
                                        getContext(),
                                        WebViewActivity::class.java
                                    )
                                    intent.putExtra("url", url)
                                    intent.setAction(url)
                                    getContext().startActivity(intent)
                                    return true
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    return true
                                }
                            }
                            var intent: Intent? = null
                            try {
                                // Plain http or https URLs parse into a VIEW intent that carries
                                // the URL as data, and "intent:" URIs carry their embedded data
                                // URI. URLs that can't be parsed are left for the popup to load.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            } catch (e: URISyntaxException) {
                                return false
                            }

                            // An intent with no data URI is left for the WebView to load.
                            val dataString = intent!!.dataString ?: return false
                            val excutableIntent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(dataString))
                            // Rebuilding the intent as a browsable VIEW and clearing its component
                            // and selector means only the data URI picks the receiving app, never
                            // a target named inside the URI.
                            excutableIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                            excutableIntent.setComponent(null)
                            excutableIntent.setSelector(null)
                            try {
                                getContext().startActivity(excutableIntent)
                                return true
                            } catch (e: ActivityNotFoundException) {
                            }
                            // No app accepts the URI, so the popup loads it itself.
                            return false
                        }

                        @Override
                        override fun onReceivedSslError(
                            view: WebView?,
                            handler: SslErrorHandler?,
                            error: SslError?
                        ) {

                            // The load continues only when SSLCertificateUtil reports the server
                            // certificate as pinned; otherwise the default handling cancels it.
                            val certificate: SslCertificate? =
                                if (error != null) error.getCertificate() else null
                            val systemCertificate: Certificate? = SSLCertificateUtil.convertSSLCertificateToCertificate(
                                certificate
                            )
                            if (SSLCertificateUtil.isPinnedServerCertificate(getContext(), systemCertificate)) { // Certificate is pinned, so continue the connection
                                if (handler != null) {
                                    handler.proceed()
                                }
                            } else {

                                super.onReceivedSslError(view, handler, error)
                            }
                        }
                    })
                    // The popup is attached with zero width and height, so it takes up no visible
                    // area of this view.
                    val linearParams: RelativeLayout.LayoutParams =
                        RelativeLayout.LayoutParams(0, 0)
                    linearParams.addRule(
                        RelativeLayout.ALIGN_BOTTOM,
                        RelativeLayout.TRUE
                    )
                    this@WebViewControl.addView(childWebView, linearParams)
                    // The child must be set on the transport before the message is sent; sending
                    // the message tells WebView to load the popup's content into that child.
                    val transport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport
                    transport.setWebView(childWebView)
                    resultMsg.sendToTarget()
                } catch (th: Throwable) {
                    th.printStackTrace()
                    // Returning false tells WebView that no window was created.
                    return false
                }
                return true
            }

            // The two-argument form forwards with an empty capture value.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?) {
                openFileChooser(uploadMsg, acceptType, "")
            }

            // Stores the single-Uri callback and opens the image picker; uploadImage answers it
            // later.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                uploadMessage = uploadMsg
                imageChooser()
            }

            @Override
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {

                // A callback still pending from an earlier request is answered with null, so it
                // isn't left unanswered when it is replaced.
                if (uploadCallback != null) {
                    uploadCallback!!.onReceiveValue(null)
                }
                uploadCallback = filePathCallback
                imageChooser()

                // Returning true tells WebView the app will answer filePathCallback.
                return true
            }

            @Override
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // A second custom view, while one is already shown, is declined by reporting it
                // hidden at once.
                if (mCustomView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                setFullscreen(true)

                // Saved before landscape is forced below, so onHideCustomView can restore it.
                mOriginalOrientation = mActivity.getRequestedOrientation()
                val decor: FrameLayout =
                    mActivity.getWindow().getDecorView() as FrameLayout
                mFullscreenContainer = FullscreenHolder(mActivity)


                val res: Resources = mActivity.getResources()
                if (hasNavBar(res)) {
                    val size: Point = Point()
                    mActivity.getWindowManager().getDefaultDisplay().getSize(size)
                    val width: Int = size.x
                    val height: Int = size.y
                    // With a navigation bar, the container gets an explicit size with the longer
                    // display side as width. A portrait 1080x2340 display gives width 2340 and
                    // height 1080, matching the landscape orientation set below.
                    if (width > height) {
                        mFullscreenContainer!!.addView(view, width, height)
                        decor.addView(mFullscreenContainer, width, height)
                    } else {
                        mFullscreenContainer!!.addView(view, height, width)
                        decor.addView(mFullscreenContainer, height, width)
                    }
                } else {
                    // A lone Int is taken as the child index, so -1 appends the view;
                    // FrameLayout's default layout params then make the view and the container
                    // fill their parent.
                    mFullscreenContainer!!.addView(view, FrameLayout.LayoutParams.MATCH_PARENT)
                    decor.addView(
                        mFullscreenContainer,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }

                mCustomView = view
                mCustomViewCallback = callback
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

                super.onShowCustomView(view, callback)
            }

            @Override
            override fun onHideCustomView() {

                if (mCustomView == null) {
                    return
                }

                // Runs while mCustomView is still set, so setFullscreen can reset that view's
                // system UI flags before the field is cleared.
                setFullscreen(false)

                val decor: FrameLayout =
                    mActivity.getWindow().getDecorView() as FrameLayout
                decor.removeView(mFullscreenContainer)
                mFullscreenContainer = null
                mCustomView = null
                // mCustomViewCallback is stored together with mCustomView, so it is set whenever
                // this point is reached; calling it tells WebView the custom view is gone.
                mCustomViewCallback!!.onCustomViewHidden()

                mActivity.setRequestedOrientation(mOriginalOrientation)
            }
        })
    }

    @Override
    override fun loadUrl(url: String) {
        // titlePage and urlPage keep the URL as given; only the address actually loaded passes
        // through AppEnvironment.serverUrl.
        parseTitlePage(url)
        urlPage = url
        super.loadUrl(AppEnvironment.serverUrl(url))
    }

    private fun parseTitlePage(url: String) {
        val protocol: String = "://"
        if (url.startsWith("http://") || url.startsWith("https://")) {
            val index = url.indexOf("/", url.indexOf(protocol) + protocol.length)
            titlePage = if (index != -1) {
                url.substring(0, index)
            } else {
                url
            }
        } else {
            titlePage = null
        }

    }

    /**
     * Updates the recorded URL and title without loading anything.
     */
    fun setUrlPage(urlPage: String) {
        this.urlPage = urlPage
        parseTitlePage(urlPage)
    }

    fun clear() {
        // The true argument also deletes disk-cached files, not just memory; the back/forward
        // history is cleared as well.
        clearCache(true)
        clearHistory()
    }

    private fun imageChooser() {
        // The result reaches the host activity's onActivityResult with request code 5, and that
        // method must pass it to uploadImage to answer the pending callback.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.setType("image/*")
        ((context) as AppCompatActivity).startActivityForResult(i, 5)
    }

    /**
     * On cancel or missing data, both callbacks receive null and are cleared so a later chooser
     * can start. On success, each pending callback receives the single returned Uri.
     */
    fun uploadImage(ret: Boolean, data: Intent?) {
        if (!ret || data == null) {
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }

            if (uploadCallback != null) {
                uploadCallback!!.onReceiveValue(null)
                uploadCallback = null
            }

            return
        }


        if (uploadMessage != null) {
            // The legacy callback gets the Uri as returned, while the array callback gets one Uri
            // parsed again from the data string.
            uploadMessage!!.onReceiveValue(data.data)
            uploadMessage = null
        }

        if (uploadCallback != null) {
            val result = arrayOf(Uri.parse(data.dataString))
            uploadCallback!!.onReceiveValue(result)
            uploadCallback = null

        }
    }


    /**
     * Black container for custom views. Returning true from onTouchEvent consumes touches that no
     * child handled, so they don't reach the activity content beneath.
     */
    private class FullscreenHolder(ctx: Context) : FrameLayout(ctx) {

        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        @Override


        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    private fun hasNavBar(resources: Resources): Boolean {
        // getIdentifier returns 0 when the framework has no such boolean. In that case the result
        // is guessed from hardware keys: a missing Back or Home key implies an on-screen bar.
        val id: Int = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0) {
            return resources.getBoolean(id)
        } else { // Check for keys
            val hasBackKey: Boolean = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            val hasHomeKey: Boolean = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
            return !hasBackKey || !hasHomeKey
        }

    }

    /**
     * Toggles FLAG_FULLSCREEN on the window's attributes, which take effect only once written back
     * with setAttributes. Turning it off also clears the custom view's system UI flags.
     */
    private fun setFullscreen(enabled: Boolean) {
        val win: Window = mActivity.getWindow()
        val winParams: WindowManager.LayoutParams = win.getAttributes()
        val bits: Int = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (enabled) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
            if (mCustomView != null) {
                mCustomView!!.setSystemUiVisibility(0)
            }
        }
        win.setAttributes(winParams)
    }

}
