/*
 * Opens LoginWebViewActivity on a login page and calls the methods of the WebView's melvetoApp
 * JavaScript interface by reflection, as the page's script would. One test checks the device key
 * handed to the page, and that a reported session is stored in BookPlayer's preference and closes
 * the login screen. The other follows the Kakao login screen to its failure notice, then feeds a
 * successful Kakao result back to the login screen and checks the reloaded page address.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login page's bridge "melvetoApp", called as the page's script would. */
@RunWith(RobolectricTestRunner::class)
class LoginWebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val login = Robolectric.buildActivity(LoginWebViewActivity::class.java,
        Intent(app, LoginWebViewActivity::class.java).putExtra("url", "https://www.melveto.com/login.asp")).setup().get()
    private val web = login.requireViewById<WebView>(R.id.webView)
    /**
     * Robolectric's WebView shadow keeps each object registered under a JavaScript name; this
     * fetches the one named melvetoApp.
     */
    private val bridge = shadowOf(web).getJavascriptInterface("melvetoApp")

    private fun call(name: String, vararg args: Any?) =
        bridge.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)

    @Test
    fun sessionFromThePageIsKeptAndClosesTheLogin() {
        BookPlayer.getInstance().preference!!.device_key = "1234-abcd"
        // The bridge hands the stored device key to the page without its dash.
        assertEquals("1234abcd", call("getDevicekey"))
        call("setMelvetoSession", "reader1001", "{1001}", true)
        val pref = BookPlayer.getInstance().preference!!
        assertEquals("reader1001", pref.loginId)
        assertEquals("{1001}", pref.memberNum)
        assertTrue(login.isFinishing)
    }

    @Test
    fun kakaoLoginWithoutAnAccountEndsInItsFailureNotice() {
        val url = "https%3A%2F%2Fwww.melveto.com%2Fkakao.asp"
        call("kakaoLogin", url)
        val ask = shadowOf(app).nextStartedActivity
        val kakao = Robolectric.buildActivity(KakaoLoginActivityV2::class.java, ask).setup().get()
        kakao.requireViewById<Button>(R.id.kakao_login_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The notice only has to start with the failure string; more text may follow it.
        assertTrue(alert.findViewById<TextView>(android.R.id.message)!!.text.startsWith(app.getString(R.string.kakao_login_fail)))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kakao.isFinishing)
        // A failed login must not return the code the login screen treats as a Kakao id.
        assertNotEquals(10, shadowOf(kakao).resultCode)

        // A Kakao id coming back (result 10) reloads the page's url with it.
        shadowOf(login).receiveResult(ask, 10, Intent().putExtra("kakao_id", "77").putExtra("url", url))
        // The url arrives encoded; the reload uses it decoded, with kakao_id and auth_type
        // appended.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/www.melveto.com/kakao.asp?kakao_id=77&auth_type=kakao"))
    }
}
