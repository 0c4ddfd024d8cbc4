/*
 * Checks how B2COrder reads the store's XML answers into order objects. The cases are the
 * next-volume offer with its prices, coupons and messages, the bought and rental-only volumes, and
 * error rows from the cart, password and payment pages. Each test puts an answer into a LocalStore
 * under a host-prefixed path, calls B2COrder with a full store URL, and asserts on the parsed
 * fields and the derived flags.
 */
package com.melveto.hyoyeon.job

import com.melveto.mylibrary.ServiceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class B2COrderTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own loopback server. The
     * After method restores the server property and stops the server.
     */
    private val store = LocalStore()

    @After
    fun close() = store.close()

    /**
     * The query stays percent-encoded all the way into the recorded request, as the first
     * assertion shows.
     */
    private val next = "https://www.melveto.com/xml/b2c_order_next.asp?os=android&member_num=%7B7%7D&book_num=123456789"

    @Test
    fun nextVolumeOfferIsRead() {
        store.page("/www.melveto.com/xml/b2c_order_next.asp", """<?xml version="1.0" encoding="UTF-8"?>
            <root><row id="reader" book_num="123456790" split_num="00" file_type="U" title="둘째 권" sell_yn="N"
              sell_type="buy" price="3000" own_price="3000" rental_price="1000" rental_term="7" bookcash="5000"
              savemoney="0" gift_card="0">
              <coupon name="10% 할인" member_coupon_num="77"/>
              <unable_message>10년 대여 불가</unable_message>
            </row></root>""")

        val order = B2COrder().getOrder(next)!!

        assertEquals("/www.melveto.com/xml/b2c_order_next.asp?os=android&member_num=%7B7%7D&book_num=123456789", store.requests[0])
        assertEquals("둘째 권", order.title)
        assertFalse(order.isBuyDone)
        assertFalse(order.hasError())
        assertTrue(order.isBuyable)
        assertTrue(order.isAnyTypeBuyable)
        assertFalse(order.isFreeTicketUseable)
        assertFalse(order.isLongRentalUseable)
        assertEquals(2, order.orderTypeCount())
        assertEquals("77", order.couponList!![0].member_coupon_num)
        // The coupon element has no discount attribute, so the field stays null rather than zero.
        assertNull(order.couponList!![0].discount_amount)
        // unable_message is a list built from the row's child elements.
        assertEquals(listOf("10년 대여 불가"), order.unable_message)

        // Switching to name rental replaces price with the row's rental_price. The download
        // converted from the order is then marked as B2C rental.
        order.changeServiceType(ServiceType.NAME_RENTAL)
        assertEquals("1000", order.price)
        assertEquals(ServiceType.B2C_RENTAL, B2COrder.convertDownload(order).service_type)
    }

    @Test
    fun boughtOrUnofferedVolumeIsNotBuyable() {
        // sell_yn Y marks the volume as already bought, so no order type is left to buy.
        store.page("/www.melveto.com/xml/b2c_order_next.asp", """<root><row book_num="1" sell_yn="Y" sell_type="buy" own_price="3000"/></root>""")
        val bought = B2COrder().getOrder(next)!!
        assertTrue(bought.isBuyDone)
        assertFalse(bought.isAnyTypeBuyable)

        // This volume is offered for rental only. Plain purchase is off and the sale type differs
        // from the order's, yet some type is still buyable.
        store.page("/www.melveto.com/xml/b2c_order_next.asp", """<root><row book_num="1" sell_yn="N" sell_type="rental" own_price="3000"/></root>""")
        val order = B2COrder().getOrder(next)!!
        assertFalse(order.isBuyable)
        assertFalse(order.sameServiceType())
        assertTrue(order.isAnyTypeBuyable)

        // An answer with no row gives no order at all.
        store.page("/www.melveto.com/xml/b2c_order_next.asp", "<root/>")
        assertNull(B2COrder().getOrder(next))
    }

    @Test
    fun serverErrorsAndPasswordAnswers() {
        store.page("/www.melveto.com/xml/b2c_order_cart.asp", """<root><row error_num="3" error_message="잔액 부족"/></root>""")
        // Host-prefixed paths let one LocalStore answer for both store hosts used in this test.
        val cart = B2COrder().orderCart("https://www.melveto.com/xml/b2c_order_cart.asp?os=android")!!
        assertTrue(cart.hasError())
        assertEquals("잔액 부족", cart.error_message)

        store.page("/www.ebookstore.example/xml/validate_password.asp", """<root><row error_num="Y"/></root>""")
        // For the password check, error_num Y is an accepted answer, not an error.
        assertFalse(B2COrder().validatePassword("https://www.ebookstore.example/xml/validate_password.asp?password=x")!!.hasError())

        store.page("/www.ebookstore.example/xml/b2c_order_process.asp", """<root><row error_num="9" error_message="결제 실패"/></root>""")
        // payProcess returns a list of rows, and an error row is not marked as bought.
        val paid = B2COrder().payProcess("https://www.ebookstore.example/xml/b2c_order_process.asp?os=android")!!
        assertTrue(paid[0].hasError())
        assertFalse(paid[0].isBuyDone)
    }
}
