/*
 * Starts the app from the launcher, from store and order deep links, and with a move extra. Each
 * run uses AppStart.walk to follow each started activity until a predicate accepts one, against a
 * StubServer reached through the melveto.server property. walk returns the activity it stopped on,
 * and the assertions print that activity when it is the wrong one. The last test declines the
 * prompt that IntentActivity shows on a first launch and checks that a later launch does not show
 * it again.
 */
package com.melveto.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.melveto.start.AppStart
import com.melveto.stub.server.StubServer
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IntentActivityTest {
    private val server = StubServer().apply { start(0); System.setProperty("melveto.server", baseUrl()) }
    private val start = AppStart().apply { patience = 600 }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * True only on the shelf once its window shows the sample title that the stub server serves.
     */
    private fun listsSample(activity: Activity) =
        activity is BookShelfActivity && "봄날의 작은 책" in start.texts(activity.window.decorView)

    @Test
    fun launcherReachesTheShelfWithTheServersSample() {
        val last = start.walk(app.packageManager.getLaunchIntentForPackage(app.packageName), ::listsSample)
        // walk may return null or stop on another screen, so listsSample is applied again to its
        // result.
        assertTrue("stopped on $last", last != null && listsSample(last))
    }

    @Test
    fun storeDownLinkOpensTheOrderedBookInItsViewer() {
        val cb = "https://www.ebookstore.example/xml/b2c_order_down.asp?order_num=O20240001&view=202400021"
        // The store's callback address travels URL-encoded in the cb parameter of the app's down
        // link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bookcubebooklive://melveto/down?cb=" + URLEncoder.encode(cb, "utf-8")))
        // setClass sends the view intent straight to IntentActivity, without intent resolution.
        val last = start.walk(link.setClass(app, IntentActivity::class.java)) { it is AudioActivity }
        assertTrue("stopped on $last", last is AudioActivity)
    }

    @Test
    fun serialOrderLinkOpensTheOrderedPart() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bookcubebooklive://melveto/order?order_num=O20240002&view=Y&serial_num=se2024001"))
        val last = start.walk(link.setClass(app, IntentActivity::class.java)) { it is Epub30ViewerActivity }
        assertTrue("stopped on $last", last is Epub30ViewerActivity)
        // The viewer is expected to get the serial part whose split_num is 001.
        assertEquals("001", last!!.intent.getParcelableExtra<com.melveto.mylibrary.dto.SerialSplitDTO>("serial")!!.split_num)
    }

    @Test
    fun declinedPlayServicesPromptIsNotAskedAgainAndAMoveExtraBecomesALink() {
        // On a first launch IntentActivity shows a prompt dialog; the negative button declines it,
        // and init starts anyway.
        Robolectric.buildActivity(IntentActivity::class.java).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(InitActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Clearing the dialog record means the null check below sees only dialogs from the second
        // launch.
        ShadowDialog.reset()
        Robolectric.buildActivity(IntentActivity::class.java, Intent(app, IntentActivity::class.java)
            .putExtra("move", "https://a.example/p?x=1&y=2")).setup()
        assertNull(ShadowDialog.getLatestDialog())
        // The move extra becomes the URL-encoded url parameter of a move deep link, with ':', '/',
        // '?', '=' and '&' all escaped.
        assertEquals("bookcubebooklive://move?url=https%3A%2F%2Fa.example%2Fp%3Fx%3D1%26y%3D2", shadowOf(app).nextStartedActivity.dataString)
    }
}
