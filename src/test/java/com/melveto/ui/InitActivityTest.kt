/*
 * Drives InitActivity against a local StubServer, whose address reaches the app through the
 * melveto.server system property. The tests check where each launch goes next: to the lock number
 * prompt, the bookshelf, the store page for a required update, or the shelf carrying a
 * device-limit error. Init works on its own thread, so checks poll with waitFor while the main
 * looper runs. The lock is set the way a user sets it, through AppSettingActivity and
 * LockNumberActivity. Each activity's result is handed on with receiveResult, because Robolectric
 * does not deliver results between activities.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.stub.server.Store
import com.melveto.stub.server.StubServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** InitActivity on a later launch (the permission overlay answered before). */
@RunWith(RobolectricTestRunner::class)
class InitActivityTest {
    /**
     * Port 0 lets the stub server pick a free port. The property is set before any activity is
     * built, so the app reaches this server.
     */
    private val server = StubServer().apply { start(0); System.setProperty("melveto.server", baseUrl()) }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Marking the permission check as done skips the first-launch overlay, so each launch goes
     * straight to init's own checks.
     */
    private val pref = BookPlayer.getInstance().preference!!.apply { isFirstPermissionCheck = false }

    @After
    fun stop() = server.stop()

    /** Runs the main looper while the init works on its own thread, until [found] gives something. */
    private fun <T> waitFor(found: () -> T?): T {
        // At most 300 rounds: each advances the looper clock by 100 ms and sleeps 50 ms of real
        // time, about 15 s of real waiting, before the test fails.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            found()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing came")
    }

    private fun nextStarted(): Intent = waitFor { shadowOf(app).nextStartedActivity }

    /** The lock as the user sets it: the settings screen asks a new number twice. */
    private fun lockScreen(): Pair<InitActivity, Intent> {
        val setting = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()
        setting.requireViewById<View>(R.id.setting_lock).performClick()
        // The lock button starts LockNumberActivity to ask for a new number; that started intent
        // is reused to build the screen.
        val newNumber = shadowOf(app).nextStartedActivity
        val lock = Robolectric.buildActivity(LockNumberActivity::class.java, newNumber).setup().get()
        // Entering the same number twice is the confirmation the new-number screen asks for.
        for (number in listOf("2580", "2580")) {
            lock.requireViewById<EditText>(R.id.lock_number_input).setText(number)
            lock.requireViewById<Button>(R.id.lock_number_ok).performClick()
        }
        // The lock screen's result is passed to the settings screen, which then stores
        // lockBookshelfApp.
        shadowOf(setting).receiveResult(newNumber, shadowOf(lock).resultCode, shadowOf(lock).resultIntent)
        assertTrue(pref.lockBookshelfApp)
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        // With the lock on, the first thing a fresh InitActivity starts is the number prompt, not
        // the shelf.
        val ask = nextStarted()
        assertEquals(LockNumberActivity::class.java.name, ask.component!!.className)
        return init to ask
    }

    @Test
    fun lockedAppGoesOnToTheShelfOnlyWithItsNumber() {
        val (init, ask) = lockScreen()
        val lock = Robolectric.buildActivity(LockNumberActivity::class.java, ask).setup().get()
        val input = lock.requireViewById<EditText>(R.id.lock_number_input)
        input.setText("1111")
        lock.requireViewById<Button>(R.id.lock_number_ok).performClick()
        // A wrong number keeps the prompt open; only the number that was set finishes it.
        assertFalse(lock.isFinishing)
        input.setText("2580")
        lock.requireViewById<Button>(R.id.lock_number_ok).performClick()
        assertTrue(lock.isFinishing)
        shadowOf(init).receiveResult(ask, shadowOf(lock).resultCode, null)
        assertEquals(BookShelfActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun backOnTheLockClosesTheApp() {
        val (init, ask) = lockScreen()
        val lock = Robolectric.buildActivity(LockNumberActivity::class.java, ask).setup().get()
        // Back on the prompt yields a result that makes init finish without starting any other
        // activity.
        lock.onBackPressed()
        shadowOf(init).receiveResult(ask, shadowOf(lock).resultCode, null)
        assertTrue(init.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun requiredUpdateSendsToTheStorePage() {
        // The release added here is flagged as required and carries a store link, so init shows a
        // dialog before going on.
        server.store().addRelease(30032, true, "market://details?id=com.melveto.booklive")
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        val dialog = waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the button's click handler run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.melveto.booklive", store.dataString)
        assertTrue(init.isFinishing)
    }

    @Test
    fun orderLinkOverTheDeviceLimitGoesToTheShelfsDevicePage() {
        // Filling every device slot of member 1001, up to Store.MAX_DEVICES, leaves no room for
        // this device.
        for (i in 1..Store.MAX_DEVICES) server.store().addDevice("1001", "other-$i")
        // Both a plain order link and a serial order link are tried; each must land on the shelf
        // with a DeviceCountException extra.
        for (link in listOf("order?order_num=O20240001&view=Y", "order?order_num=O20240002&view=Y&serial_num=se2024001")) {
            Robolectric.buildActivity(InitActivity::class.java, Intent(app, InitActivity::class.java)
                .setData(Uri.parse("bookcubebooklive://melveto/$link"))).setup()
            val shelf = nextStarted()
            assertEquals(BookShelfActivity::class.java.name, shelf.component!!.className)
            assertTrue(link, shelf.getSerializableExtra("exception") is DeviceCountException)
        }
    }
}
