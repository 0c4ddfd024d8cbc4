/*
 * Checks that RegisterGcmDevice.register sends the push token to a StubServer and then records the
 * version and the registration flag in the preferences. Registration completes off the test
 * thread, so the test polls before asserting.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.BookPlayer
import com.melveto.stub.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterGcmDeviceTest {
    /**
     * Port 0 lets the stub pick a free port, and its base URL becomes the server property before
     * any request is made.
     */
    private val server = StubServer().apply { start(0); System.setProperty("melveto.server", baseUrl()) }

    @After
    fun stop() = server.stop()

    @Test
    fun registeredPushTokenMarksThisVersionDone() {
        val pref = BookPlayer.getInstance().preference!!
        pref.device_key = "1234-abcd"
        pref.gcmToken = "token+1"
        pref.isReceiveMelvetoNotification = true
        RegisterGcmDevice.register(pref)
        val until = System.currentTimeMillis() + 20000
        // Waits up to 20 seconds; if time runs out, the assertion below reports it.
        while (pref.versionInt != 30031 && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(30031, pref.versionInt)
        assertTrue(pref.registerPmsDevice)
        val sent = server.store().requests().single { "device_input.asp" in it }
        // The device key is sent without its hyphen, and the plus in the token is percent-encoded.
        assertTrue(sent, "device_key=1234abcd&" in sent && "push_able=Y" in sent && "gcm_id=token%2B1" in sent)
    }
}
