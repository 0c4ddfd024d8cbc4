/*
 * Checks that IntentFilter maps each custom-scheme link to its route code and decodes the link's
 * query values into fields. parsed builds the filter, runs parse and keeps the returned code in
 * last, so each assertion on last refers to the link parsed just before it.
 */
package com.melveto.hyoyeon.job

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentFilterTest {
    /**
     * Starts at -1 so that a route code of 0 can only come from parse.
     */
    private var last = -1

    private fun parsed(link: String) = IntentFilter(Uri.parse(link)).also { last = it.parse() }

    @Test
    fun eachLinkGivesItsCodeAndDecodedValues() {
        // The inner URL is percent-encoded, so its own a and b parameters stay inside move, while
        // the outer x parameter does not appear in the value.
        val move = parsed("bookcubebooklive://move?url=https%3A%2F%2Fwww.melveto.com%2FmRoute.asp%3Fa%3D1%26b%3D2&x=y")
        assertEquals(IntentFilter.DO_MOVE, last)
        assertEquals("https://www.melveto.com/mRoute.asp?a=1&b=2", move.move)

        val order = parsed("bookcubebooklive://melveto/order?order_num=O1&view=Y&serial_num=se9")
        assertEquals(IntentFilter.DO_ORDER, last)
        assertEquals(listOf("O1", "Y", "se9"), listOf(order.order_num, order.view, order.serial_num))

        // Extra parameters such as x do not change the route.
        assertEquals("12", parsed("bookcubebooklive://melveto/preview?book_num=12&x=1").book_num)
        assertEquals(IntentFilter.DO_PUT_PREVIEW, last)
        assertEquals("34", parsed("bookcubebooklive://melveto/prelisten?book_num=34").book_num)
        assertEquals(IntentFilter.DO_PUT_PRELISTEN, last)
        assertEquals("https://a.example/d.asp?o=1", parsed("bookcubebooklive://melveto/down?cb=https%3A%2F%2Fa.example%2Fd.asp%3Fo%3D1").cb)
        assertEquals(IntentFilter.DO_DOWN, last)
        // This route uses a different host from the page routes above. Its value is decoded, so
        // %20 becomes a space.
        assertEquals("BL 1", parsed("bookcubebooklive://booklive/bcode?bcode=BL%201").bcode)
        assertEquals(IntentFilter.DO_BCODE, last)
        assertEquals("melveto", parsed("bookcubebooklive://melveto/installShortcut?name=melveto").shortcut)
        assertEquals(IntentFilter.DO_CREATE_SHORTCUT, last)
        parsed("bookcubebooklive://melveto/kcp_pay")
        assertEquals(IntentFilter.DO_KCP, last)
        parsed("bookcubebooklive://b2b?callUrl=abc")
        assertEquals(IntentFilter.DO_B2B, last)
        // An unknown page or host takes no route.
        parsed("bookcubebooklive://melveto/unknown?book_num=1")
        assertEquals(0, last)
        parsed("bookcubebooklive://other/preview?book_num=1")
        assertEquals(0, last)
    }

    @Test
    fun aLinkWithoutQueryTakesItsRouteWithoutValues() {
        // The host alone selects move, and with no query the field stays null.
        assertEquals(null, parsed("bookcubebooklive://move").move)
        assertEquals(IntentFilter.DO_MOVE, last)
    }
}
