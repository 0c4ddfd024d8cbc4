/*
 * Decides whether a reader viewing a book can move on to the previous or next volume, and acts on
 * that answer. canView and checkOrder query the server through checkNext. Plain books then go
 * through checkBuy, which may buy a zero-priced volume or put a single order type into the cart.
 * Subscription books go through subscription, which may claim a free ticket. Bought rows are
 * stored in the local library, so openCheckedOrder can then open them in ViewNextBookActivity or
 * send the reader to the order screens. The isOpenedOrderActivity flag is set when the order type
 * screen is launched and cleared in onOrderResult, so one subclass instance should handle both.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.hyoyeon.job.B2COrder
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.mylibrary.ServiceType
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.widget.SafeAlertDialog
import java.io.IOException

/**
 * Base for viewers that supply the current book, and optionally its serial split or series,
 * through the three abstract properties. The serial and series values choose which query
 * parameters and messages are used throughout.
 */
abstract class ContinuousOrderCheckHelper {

    /**
     * Expected to be non-null whenever a check or an order result is handled, because nearly every
     * method dereferences it with !!.
     */
    protected abstract val book: DownloadDTO?

    protected abstract val serial: SerialSplitDTO?

    protected abstract val series: SeriesDTO?

    // The viewers' side of the checks, shared by the PDF and EPUB viewers.
    var isOpenedOrderActivity = false // 이어보기를 위한 OrderTypeActivity 중복 호출을 막기 위한 플래그

    /**
     * Whether the previous (flag 0) or next (1) volume can be read: [local] finds it on the device,
     * or the server reports it bought or buyable. Any failure gives false.
     */
    fun canView(flag: Int, local: () -> Boolean): Boolean {
        // Throwable is caught, so a null book, a missing preference or a parse failure all end as
        // false rather than an exception.
        try {
            if (local()) return true
            // Without a network only the local lookup counts, so an undownloaded volume reads as
            // unavailable offline.
            if (BookPlayer.getInstance().isConnectedNetwork) {
                val order = checkNext(flag)
                if (order != null && !order.hasError()) {
                    // Bought or buyable in any order type both count, because openCheckedOrder can
                    // still offer a purchase in the second case.
                    if (order.isBuyDone || order.isAnyTypeBuyable) {
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    /** The purchase check of the previous (flag 0) or next (1) volume; null when it failed. */
    fun checkOrder(flag: Int): B2COrder.Order? {
        // The book's own service type decides first; the series type is only consulted when the
        // book is not a subscription.
        var sub = book!!.service_type == CHECK_TYPE_SUBSCRIPTION
        if (!sub) {
            if (series != null) {
                sub = series!!.service_type == CHECK_TYPE_SUBSCRIPTION
            }
        }
        // Only IOException is caught here, so a null book or another runtime failure still reaches
        // the caller.
        try {
            return if (sub) {
                subscription(flag)
            } else {
                checkBuy(flag)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * What a viewer does with a checked order: a bought volume opens and [close] ends the viewer; a
     * buyable one opens the order type or order screen, started for [requestCode]; otherwise a toast
     * says why, or, going forward with nothing after this volume, [end] runs.
     */
    fun openCheckedOrder(activity: AppCompatActivity, order: B2COrder.Order?, flag: Int, requestCode: Int, close: () -> Unit, end: () -> Unit) {
        // A null order means the check already failed, and the caller has shown nothing, so
        // nothing is done here either.
        if (order == null) return
        if (order.hasError()) {
            BookPlayer.showToast(activity, order.error!!.getError_message(), Toast.LENGTH_SHORT)
            return
        }
        if (order.isBuyDone) {
            // A "free" user has nothing stored in the library (addMylibrary skips such orders), so
            // the viewer is built from the order data instead of a library lookup.
            if ("free" == order.user_num) {
                noLoginOpenViewNextBookActivity(activity, order)
            } else {
                openViewNextBookActivity(activity, order)
            }
            // The current viewer is closed only after the next one has been started.
            close()
        } else if (order.isAnyTypeBuyable) {
            // Readers whose book is "free" are asked to buy instead of being routed to ordering;
            // confirming only closes the viewer.
            if ("free" == book!!.user_num) {
                val message: String
                message = if (serial != null) activity.getString(R.string.if_you_buy_then_you_can_use_next_serial) else activity.getString(R.string.if_you_buy_then_you_can_use_next_series)
                SafeAlertDialog(activity)
                        .setTitle(activity.getString(R.string.pay_for_continuos_view))
                        .setMessage(message)
                        .setPositiveButton(activity.getString(com.radaee.viewlib.R.string.confirm)) { dialog: DialogInterface?, which: Int -> close() }
                        .setNegativeButton(activity.getString(R.string.cancel)) { dialog: DialogInterface?, which: Int -> }
                        .show()
            } else if (order.isFreeTicketUseable || !order.sameServiceType() || order.orderTypeCount() > 1) {
                // Without this guard a repeated check could start a second type screen before the
                // first one returns.
                if (!isOpenedOrderActivity) {
                    isOpenedOrderActivity = true
                    val intent = Intent(activity, OrderTypeActivity::class.java)
                    intent.putExtra("order", order)
                    intent.putExtra("flag", flag)
                    activity.startActivityForResult(intent, requestCode)
                }
            } else if (order.sameServiceType() && order.orderTypeCount() == 1) {
                openOrderActivity(activity, order, flag, requestCode)
            }
        } else {
            // These locals shadow the fields, which is why the messages below use this.serial.
            val book = order.book_num
            val serial = order.serial_num
            val message: String
            // The server named a volume, but it can be neither bought nor rented; sell_type
            // "rental" (in any case) chooses the rental wording.
            if (!book.isNullOrEmpty() || !serial.isNullOrEmpty()) {
                message = if ("rental".equals(order.sell_type, ignoreCase = true)) {
                    if (this.serial != null) activity.getString(R.string.dont_rental_serial) else activity.getString(R.string.dont_rental_book)
                } else {
                    if (this.serial != null) activity.getString(R.string.dont_buy_serial) else activity.getString(R.string.dont_buy_book)
                }
            } else if (flag == 1) {
                end()
                isOpenedOrderActivity = false
                return
            } else {
                message = if (this.serial != null) activity.getString(R.string.none_prev_serial) else activity.getString(R.string.none_prev_book)
            }
            BookPlayer.showToast(activity, message, Toast.LENGTH_SHORT)
        }
    }

    /**
     * The order screens' answers to a viewer: 7 opens the bought volume (true: the viewer is to
     * close), 9 goes on to the order screen, 8 was cancelled. Each lets the type screen open again.
     */
    fun onOrderResult(activity: AppCompatActivity, resultCode: Int, data: Intent?, requestCode: Int): Boolean {
        // Cleared for every result code, including cancel and unknown ones, so the type screen can
        // be opened again.
        isOpenedOrderActivity = false
        when (resultCode) {
            ActivityResult.RESULT_ORDER_DONE -> {
                // A done result must carry the order extra, or this throws.
                openViewNextBookActivity(activity, data!!.getParcelableExtra<B2COrder.Order>("order")!!)
                return true
            }
            ActivityResult.RESULT_OPEN_ORDER_ACTIVITY ->
                openOrderActivity(activity, data!!.getParcelableExtra<B2COrder.Order>("order"), data.getIntExtra("flag", 1), requestCode)
        }
        // Only the done case tells the caller to close; cancel and any other code keep the viewer
        // open.
        return false
    }

    @Throws(IOException::class)
    fun checkNext(flag: Int): B2COrder.Order? {
        val url1 =
            "https://www.melveto.com/xml/b2c_order_next.asp?os=android&member_num=" +
                    MelvetoURLUtil.memberNumUtf8(book!!.user_num!!)
        val url2: String
        val url3: String
        val url4: String
        val urlType: String
        if (serial != null) {
            url2 = "$url1&serial_num=${book!!.book_num}"
            url3 = "$url2&split_num=${serial!!.split_num}"
            url4 = "$url3&file_type=${serial!!.file_type}"
            urlType = "$url4&service_type=${ServiceType.getServiceTypeName(serial!!.service_type)}"
        } else if (series != null) {
            url2 = "$url1&book_num=${series!!.book_num}"
            url3 = "$url2&split_num=${series!!.split_num}"
            url4 = "$url3&file_type=${series!!.file_type}"
            urlType = "$url4&service_type=${ServiceType.getServiceTypeName(series!!.service_type)}" +
                    "&series_num=${book!!.series_num}"
        } else {
            url2 = "$url1&book_num=${book!!.book_num}"
            url3 = "$url2&split_num=${book!!.split_num}"
            url4 = "$url3&file_type=${book!!.file_type}"
            urlType = "$url4&service_type=${ServiceType.getServiceTypeName(book!!.service_type)}"
        }
        // The device key is sent with every dash removed.
        val url5 = "$urlType&devicekey=${
            BookPlayer.getInstance().preference!!
                .device_key!!.replace("-".toRegex(), "")
        }"
        // flag 1 asks for the next volume, anything else for the previous one
        val url = if (flag == 1) "$url5&flag=next" else "$url5&flag=prev"
        // Network and parse failures surface as IOException to checkOrder; a null result means no
        // order could be read.
        val order = B2COrder().getOrder(url)
        return order
    }

    @Throws(IOException::class)
    fun checkBuy(flag: Int): B2COrder.Order? {
        // A null server answer ends the check with null.
        var order: B2COrder.Order? = checkNext(flag) ?: return null
        // The user number is copied from the book, so later "free" tests and library writes see
        // it.
        order!!.user_num = book!!.user_num
        // An empty sell_type is filled from the series, or else from the book, because cart and
        // the library conversion use it as the service type.
        if (series != null) {
            if (order.isEmptySell_type) {
                order.sell_type = ServiceType.getServiceTypeName(series!!.service_type)
            }
        } else if (order.isEmptySell_type) {
            order.sell_type = ServiceType.getServiceTypeName(book!!.service_type)
        }
        // An already bought volume is stored locally, so openViewNextBookActivity can find it.
        if (order.isBuyDone) {
            addMylibrary(order)
        } else if (order.isAnyTypeBuyable) {
            // A buyable zero-price volume is ordered at once, and its result replaces this order
            // entirely.
            if (order.isBuyable) {
                if (order.isZeroPrice) return buyFreeBook(order)
            }
            // A single order type with no free ticket is put into the cart here. A cart error is
            // attached to the order, and a null cart answer turns the result into null. A cart
            // answer without an error leaves the order unchanged.
            if (!order.id.isNullOrEmpty() && !order.isFreeTicketUseable) {
                if (order.sameServiceType() && order.orderTypeCount() <= 1) {
                    val error = cart(order)
                    if (error != null && error.hasError()) {
                        order.error = error;
                    } else if (error == null) {
                        order = null;
                    }
                }
            }
        }
        return order
    }

    @Throws(IOException::class)
    fun cart(order: B2COrder.Order): B2COrder.Error? {
        var url =
            "https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=" +
                    MelvetoURLUtil.memberNumUtf8(book!!.user_num!!)
        if (order.hasSerial_num()) {
            url = "$url&serial_num=${order.serial_num}&split_num=${order.split_num}"
        } else {
            url = "$url&book_num=${order.book_num}&series_num=${order.series_num}"
        }
        url += "&service_type=${order.sell_type}"
        return B2COrder().orderCart(url)
    }

    @Throws(IOException::class)
    fun subscription(flag: Int): B2COrder.Order? {
        var order: B2COrder.Order? = checkNext(flag) ?: return null
        order!!.user_num = book!!.user_num
        if (series != null) {
            if (order.isEmptySell_type) {
                order.sell_type = ServiceType.getServiceTypeName(series!!.service_type)
            }
        } else if (order.isEmptySell_type) {
            order.sell_type = ServiceType.getServiceTypeName(book!!.service_type)
        }
        if (order.isBuyDone) {
            addMylibrary(order)
        } else if (order.isBuyable) {
            var url =
                "https://www.melveto.com/xml/b2c_order_freeticket.asp?os=android&member_num=" +
                        MelvetoURLUtil.memberNumUtf8(book!!.user_num!!)
            // As in checkNext, a serial sends the order's book_num as serial_num.
            if (serial != null) {
                url = url +
                        "&serial_num=" + order.book_num + "&split_num=" + order.split_num +
                        "&file_type=" + order.file_type
            } else if (series != null) {
                url = url +
                        "&book_num=" + order.book_num +
                        "&split_num=" + order.split_num +
                        "&file_type=" + order.file_type +
                        "&series_num=" + order.series_num
            } else {
                url = url +
                        "&book_num=" + order.book_num +
                        "&split_num=" + order.split_num +
                        "&file_type=" + order.file_type
            }
            url += "&service_type=${order.sell_type}"
            // An error in the first row is returned as is. Otherwise every row is stored, and the
            // last row with isView wins; for rows A, B(view) and C(view), C is returned, marked as
            // viewable and sold.
            val orderList = B2COrder().freeticket(url)
            if (orderList != null) {
                if (orderList.isNotEmpty()) {
                    if (!orderList[0].hasError()) {
                        var order1 = orderList[0]
                        addMylibrary(orderList)
                        for (row in orderList) {
                            if (row.isView) {
                                order1 = row
                            }
                        }
                        order1.setView_yn("Y")
                        order1.setSell_yn("Y")
                        return order1
                    } else {
                        return orderList[0]
                    }
                } else {
                    // A null or empty ticket answer becomes null, which callers treat like a
                    // failed check.
                    return null
                }
            } else {
                return null
            }
        }
        return order
    }

    @Throws(IOException::class)
    private fun addMylibrary(baseData: ArrayList<B2COrder.Order>) {
        val manager = BookPlayer.getInstance().myLibraryManager!!
        val bookList = ArrayList<DownloadDTO>()
        for (base: B2COrder.Order in baseData) {
            // The first "free" row ends the whole method, so later rows and the batch save are
            // skipped.
            if ("free" == base.user_num) {
                return
            }
            val bookBaseData = B2COrder.convertDownload(base)
            bookBaseData.user_num = base.user_num
            if (!base.serial_num.isNullOrEmpty()) {
                bookBaseData.book_num = base.serial_num
                val serialBaseData = B2COrder.convertSerial(base)
                val list = ArrayList<SerialSplitDTO>()
                list.add(serialBaseData)
                manager.putMyLibrarySerial(
                    bookBaseData,
                    list
                )
            } else {
                bookList.add(bookBaseData)
            }
        }
        val oldBook = manager.putMyLibraryBook(bookList, null)
        if (oldBook != null) {
            if (oldBook.isNotEmpty()) {
                BookImgDownload(oldBook).doProcess(null)
            }
        }
    }

    @Throws(IOException::class)
    private fun addMylibrary(baseData: B2COrder.Order) {
        if ("free" == baseData.user_num) {
            return
        }
        val manager = BookPlayer.getInstance().myLibraryManager!!
        val bookBaseData = B2COrder.convertDownload(baseData)
        if (!baseData.hasSerial_num()) {
            val bookList = ArrayList<DownloadDTO>()
            bookList.add(bookBaseData)
            val oldBook = manager.putMyLibraryBook(bookList, null)
            if (oldBook != null) {
                if (oldBook.isNotEmpty()) {
                    BookImgDownload(oldBook).doProcess(null)
                }
            }
        } else {
            bookBaseData.book_num = baseData.serial_num
            val serialBaseData = B2COrder.convertSerial(baseData)
            val list = ArrayList<SerialSplitDTO>()
            list.add(serialBaseData)
            manager.putMyLibrarySerial(
                bookBaseData,
                list
            )
        }
    }

    @Throws(IOException::class)
    fun buyFreeBook(order: B2COrder.Order): B2COrder.Order? {
        var url1 =
            "https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=" +
                    MelvetoURLUtil.memberNumUtf8(order.user_num!!)
        url1 += if (order.hasSerial_num()) {
            "&serial_num=${order.serial_num}&split_num=${order.split_num}"
        } else {
            "&book_num=${order.book_num}&series_num=${order.series_num}"
        }
        url1 += "&service_type=${order.sell_type}"
        val orderHelper = B2COrder()
        val error = orderHelper.orderCart(url1)
        if (error == null) {
            return null;
        } else if (!error.hasError()) {

            // This shadows the outer url1, so the cart URL above is not reused.
            var url1 =
                "https://www.melveto.com/xml/b2c_order_process.asp?os=android&member_num=" +
                        MelvetoURLUtil.memberNumUtf8(order.user_num!!)
            url1 += "&price=0"
            url1 += if (order.hasSerial_num()) {
                "&serial_num=${order.serial_num}&split_num=${order.split_num}"
            } else {
                "&book_num=${order.book_num}&series_num=${order.series_num}"
            }
            url1 += "&service_type=${order.sell_type}"
            val orderList = orderHelper.payProcess(url1)

            if (orderList != null) {
                if (orderList.isNotEmpty()) {
                    if (!orderList[0].hasError()) {

                        var order1 = orderList[0]
                        addMylibrary(orderList)
                        for (row in orderList) {
                            if (row.isView) {
                                order1 = row
                            }
                        }
                        order1.setView_yn("Y")
                        order1.setSell_yn("Y")
                        return order1
                    } else {
                        return orderList[0]
                    }
                } else {
                    return null
                }
            } else {
                return null
            }
        } else {
            order.error = error;
            return order
        }

    }

    companion object {
        /**
         * The service type value that checkOrder treats as a subscription.
         */
        private const val CHECK_TYPE_SUBSCRIPTION = 7

        fun openOrderTypeActivity(
            activity: AppCompatActivity,
            order: B2COrder.Order?,
            flagPrevOrNext: Int,
            activityResult: Int
        ) {
            val intent = Intent(activity, OrderTypeActivity::class.java)
            intent.putExtra("order", order)
            intent.putExtra("flag", flagPrevOrNext)
            activity.startActivityForResult(intent, activityResult)
        }

        fun openOrderActivity(
            activity: AppCompatActivity,
            order: B2COrder.Order?,
            flagPrevOrNext: Int,
            activityResult: Int
        ) {
            val intent = Intent(activity, OrderActivity::class.java)
            intent.putExtra("order", order)
            intent.putExtra("flag", flagPrevOrNext)
            activity.startActivityForResult(intent, activityResult)
        }

        /**
         * Finds the bought volume in the local library and opens it. A non-serial volume is looked
         * up by series_num when present, otherwise by book, split and file type, and returns
         * silently if absent. A serial relies on addMylibrary having stored it under serial_num,
         * since findBook is asserted non-null.
         */
        fun openViewNextBookActivity(activity: AppCompatActivity, order: B2COrder.Order) {
            val manager = BookPlayer.getInstance().myLibraryManager!!
            if (!order.hasSerial_num()) {
                var book: DownloadDTO? = null
                if (order.hasSeries_num()) {
                    book = manager.findDownloadSeries(order.series_num)
                } else {
                    book = manager.findBook(order.book_num, order.split_num, order.file_type)
                }
                if (book == null) return

                val serial = manager.findSeries(
                    book.id,
                    order.book_num,
                    order.split_num,
                    order.file_type
                )

                val intent = Intent(activity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                if (serial != null) {
                    intent.putExtra("series", serial)
                }
                activity.startActivity(intent)
            } else {
                val book = manager.findBook(order.serial_num, null, null)!!
                val serial = manager.findSerial(
                    book.id,
                    order.split_num!!,
                    order.file_type!!
                )
                val intent = Intent(activity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("serial", serial)
                activity.startActivity(intent)
            }
        }
         /**
          * Opens a volume without the library, building the book, series or serial DTOs straight
          * from the order; the series case sets fixed service types on both DTOs before sending
          * them.
          */
         fun noLoginOpenViewNextBookActivity(activity: AppCompatActivity, order: B2COrder.Order){
            if (!order.hasSerial_num()) {
                val book = B2COrder.convertDownload(order)
                val intent = Intent(activity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                if (order.hasSeries_num()) {
                        book.service_type = 8
                        val serial = B2COrder.convertSeries(order)
                        serial.service_type = 1
                        intent.putExtra("series", serial)
                }
                activity.startActivity(intent)
            }else {
                val book = B2COrder.convertDownload(order)
                book.book_num=order.serial_num
                val serial = B2COrder.convertSerial(order)
                val intent = Intent(activity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("serial", serial)
                activity.startActivity(intent)
            }

        }
    }
}
