/*
 * Drives ReviewActivity under Robolectric: review() sets the server property and the member and
 * device preferences, starts the activity with one key extra and returns its WebView, whose last
 * loaded URL the tests check. The Kakao tests call the page's script interface to start
 * KakaoLoginActivityV2 for result, then feed a result back to the review activity: code 10 with an
 * id and an encoded URL makes the page load a sign-in URL, and a failure leaves the loaded page as
 * it was.
 */
package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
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

/** The review page of a book, a series or a serial, and its Kakao sign-in, which has no account here. */
@RunWith(RobolectricTestRunner::class)
class ReviewActivityTest {
    /**
     * Every URL the tests expect begins with this base, which review() sets as the server
     * property.
     */
    private val server = "http://stand-in.invalid/"

    private fun review(key: String, value: String): Pair<Activity, WebView> {
        System.setProperty("melveto.server", server)
        // The braces are percent-encoded in the loaded URL, giving member_num=%7B1001%7D.
        BookPlayer.instance.preference!!.memberNum = "{1001}"
        // The hyphen is dropped when the key is sent, so the sign-in URL carries
        // device_key=AB12CD34.
        BookPlayer.instance.preference!!.device_key = "AB12-CD34"
        val intent = Intent(RuntimeEnvironment.getApplication(), ReviewActivity::class.java).putExtra(key, value)
        // setup() takes the activity through create, start and resume, so the page is already
        // loaded when the test reads it.
        val activity = Robolectric.buildActivity(ReviewActivity::class.java, intent).setup().get()
        return activity to activity.findViewById<WebView>(R.id.webView)!!
    }

    @Test
    fun reviewPageOfTheBookSeriesOrSerialIsLoadedFromTheStore() {
        // Book and series numbers go to the same site value, while a serial number picks another.
        for ((key, site) in listOf("book_num" to "melveto", "series_num" to "melveto", "serial_num" to "storycube")) {
            val (_, web) = review(key, "N1")
            assertEquals(server + "www.reviews.example/mRoute.asp?site=$site&page_type=review&$key=N1&member_num=%7B1001%7D",
                shadowOf(web).lastLoadedUrl)
        }
    }

    /** The page asks for a Kakao sign-in through the app's script interface. */
    private fun kakaoLogin(activity: Activity, web: WebView, url: String): Intent {
        // Looks up the object registered under this name and calls its kakaoLogin(String) by
        // reflection, as the page's script would.
        val app = shadowOf(web).getJavascriptInterface("melvetoApp")
        app.javaClass.getMethod("kakaoLogin", String::class.java).invoke(app, url)
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun kakaoSignInWithoutAnAccountFailsAndLeavesThePage() {
        val (activity, web) = review("book_num", "202400001")
        // Kept so the end of the test can show that a failed sign-in loads nothing new.
        val loaded = shadowOf(web).lastLoadedUrl
        val started = kakaoLogin(activity, web, "https://www.reviews.example/login.asp")
        assertEquals(KakaoLoginActivityV2::class.java.name, started.component!!.className)
        val kakao = Robolectric.buildActivity(KakaoLoginActivityV2::class.java, started).setup().get()
        kakao.findViewById<android.view.View>(R.id.kakao_login_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        val message = alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith(kakao.getString(R.string.kakao_login_fail)))
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kakao.isFinishing)
        // 10 is the result code the success test hands back to the page, so the failed sign-in
        // must answer with a different one.
        assertNotEquals(10, shadowOf(kakao).resultCode)

        // Handing the failure back to the review activity must leave its last loaded URL
        // unchanged.
        shadowOf(activity).receiveResult(started, shadowOf(kakao).resultCode, shadowOf(kakao).resultIntent)
        assertEquals(loaded, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun kakaoAccountReturnedToThePageSignsInThroughTheStore() {
        val (activity, web) = review("book_num", "202400001")
        val result = Intent().putExtra("kakao_id", "k 1").putExtra("url", "https%3A%2F%2Fwww.reviews.example%2Flogin.asp%3Fa%3D1")
        shadowOf(activity).receiveResult(kakaoLogin(activity, web, "https://www.reviews.example/login.asp"), 10, result)
        val url = shadowOf(web).lastLoadedUrl
        // The url extra is percent-decoded and its scheme is replaced by the server base. kakao_id
        // is form-encoded, so "k 1" becomes k+1.
        assertTrue(url, url.startsWith(server + "www.reviews.example/login.asp?a=1&kakao_id=k+1&auth_type=kakao&device_key=AB12CD34&device_name="))
    }
}
