/*
 * Shows a screen where the user picks how to get a book described by an incoming Order: free
 * ticket, purchase, long rental or rental. The choice then goes through a background cart request
 * and, for free-ticket and zero-price orders, a payment request. onCreate reads the Order and flag
 * extras, findControl wires the controls and initLayout shows the usable options and a default
 * choice. Confirm runs typeFinish, then CartTasker, then cart, freeTicketPayProcess or
 * buyFreeBook, and onPostExecute reports back through a result code or opens ViewNextBookActivity.
 * The shared isPending flag is set while a request runs and blocks closing, confirming and option
 * changes until it clears.
 */
package com.melveto.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.databinding.ActivityOrderTypeBinding
import com.melveto.hyoyeon.job.B2COrder
import com.melveto.hyoyeon.job.B2COrder.Error
import com.melveto.hyoyeon.job.B2COrder.Order
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.widget.SafeAlertDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException

class OrderTypeActivity : AppCompatActivity() {
    /**
     * Created in onCreate on the main thread, so errorStop can post its dialog back to the UI
     * thread from anywhere.
     */
    private lateinit var postHandler: Handler
    private lateinit var order: Order
    /**
     * Read from the "flag" extra with default 1. Value 0 picks the first prev/next label in
     * initLayout, and the value is sent back unchanged with RESULT_ORDER.
     */
    private var flag = 0
    /**
     * Set true by typeFinish just before the background task starts and cleared first thing in
     * onPostExecute. While true, back, close, cancel, confirm and radio changes only show the
     * processing toast.
     */
    private var isPending = false
    private lateinit var binding: ActivityOrderTypeBinding
    private lateinit var myLibraryManager: MyLibraryManager
    /**
     * Guards the RESULT_ORDER branch so that result is set at most once per activity instance.
     */
    private var isOpenedOrderActivity = false


    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderTypeBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        myLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        postHandler = Handler()
        isPending = false
        isOpenedOrderActivity = false

        // The Order arrives as a Parcelable under "order"; the flag defaults to 1 when absent.
        this.order = intent.getParcelableExtra<Order>("order")!!
        this.flag = intent.getIntExtra("flag", 1)

        if (this.order == null) {
            setResult(RESULT_CLOSE)
            finish()
            return
        }

        // Listeners must be registered before initLayout checks a default radio. That check then
        // runs changeTypeOption, with isPending false, and clears the other options.
        findControl()
        initLayout()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!this.isPending) {
            setResult(RESULT_CLOSE)
            finish()
        } else {
            toastPayProcessing()
        }
    }

    private fun findControl() {
        // Close, back and the cancel button share one rule: finish with RESULT_CLOSE unless a
        // request is pending.
        binding.orderTypeTop.closeBtn.setOnClickListener(View.OnClickListener {
            if (!isPending) {
                setResult(RESULT_CLOSE)
                finish()
            } else {
                toastPayProcessing()
            }

        })

        binding.orderBook.detailBtn.setOnClickListener(View.OnClickListener {
            openDetail()
        })

        binding.confirmCancel.cancelBtn.setOnClickListener(View.OnClickListener {
            if (!isPending) {
                setResult(RESULT_CLOSE)
                finish()
            } else {
                toastPayProcessing()
            }
        })

        // The four options are separate compound buttons kept exclusive by changeTypeOption.
        // During a pending request the user's toggle is reversed at once by setting the opposite
        // state.
        binding.orderTypeFreeticket.freeTicketRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isPending) {
                changeTypeOption(buttonView)
            } else {
                buttonView.setChecked(!isChecked)
                toastPayProcessing()
            }
        }

        binding.orderTypeBuy.buyRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isPending) {
                changeTypeOption(buttonView)
            } else {
                buttonView.setChecked(!isChecked)
                toastPayProcessing()
            }
        }

        binding.orderTypeRental10.rental10Radio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isPending) {
                changeTypeOption(buttonView)
            } else {
                buttonView.setChecked(!isChecked)
                toastPayProcessing()
            }
        }

        binding.orderTypeRental.rentalRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isPending) {
                changeTypeOption(buttonView)
            } else {
                buttonView.setChecked(!isChecked)
                toastPayProcessing()
            }
        }

        binding.confirmCancel.confirmBtn.setOnClickListener(View.OnClickListener {
            if (!isPending) {
                typeFinish()
            } else {
                toastPayProcessing()
            }
        })
    }

    private fun initLayout() {
        binding.orderId.userIdTv.setText(order.id)

        // Only flag value 0 selects the first label; 1 or any other value shows the second.
        if (flag == 0) {
            binding.orderTypeSelect.prevNextTv.setText("이전 권을 ")
        } else {
            binding.orderTypeSelect.prevNextTv.setText("다음 권을 ")
        }

        // An order without a serial number shows its title, otherwise the name from getName().
        if (order.serial_num.isNullOrEmpty()) {
            binding.orderBook.titleNameTv.setText(order.title)
        } else {
            binding.orderBook.titleNameTv.setText(order.getName())
        }

        // A usable free ticket is always the default choice. The sell_type checks below run only
        // when free tickets are not usable. Example: free ticket usable and sell_type "buy" gives
        // free ticket checked and buy unchecked.
        if (!order.isFreeTicketUseable) {
            binding.orderTypeFreeticket.typeFreeticket.visibility = View.GONE
            binding.devider1.visibility = View.GONE
        } else {
            binding.orderTypeFreeticket.freeTicketRadio.isChecked = true
            binding.orderTypeFreeticket.freeTicketTv.setText(
                getString(
                    R.string.freeticket_available,
                    order.use_able_free_ticket_count
                )
            )
            binding.orderTypeFreeticket.freeTicketRental.setText(
                getString(
                    R.string.term_rental,
                    order.free_ticket_rental_term
                )
            )
        }

        // Each hidden option also hides its divider (devider1 to devider3); the plain rental
        // option has none.
        if (!order.isOwnUseable) {
            binding.orderTypeBuy.typeBuy.visibility = View.GONE
            binding.devider2.visibility = View.GONE
        } else {
            if (!order.isFreeTicketUseable) {
                if ("buy" == order.sell_type) {
                    binding.orderTypeBuy.buyRadio.isChecked = true
                }
            }
            binding.orderTypeBuy.buyTv.setText(getString(R.string.sell_price, order.own_price))
        }

        if (!order.isLongRentalUseable) {
            binding.orderTypeRental10.typeRental10.visibility = View.GONE
            binding.devider3.visibility = View.GONE
        } else {
            if (!order.isFreeTicketUseable) {
                // sell_type is compared with the same strings typeFinish later passes to
                // changeServiceType.
                if ("rental_10" == order.sell_type) {
                    binding.orderTypeRental10.rental10Radio.isChecked = true
                }
            }
            binding.orderTypeRental10.rental10Tv.setText(
                getString(
                    R.string.sell_price,
                    order.long_term_rental_price
                )
            )
        }

        if (!order.isRentalUseable) {
            binding.orderTypeRental.typeRental.visibility = View.GONE
        } else {
            if (!order.isFreeTicketUseable) {
                if ("rental" == order.sell_type) {
                    binding.orderTypeRental.rentalRadio.isChecked = true
                }
            }
            binding.orderTypeRental.rentalTv.setText(getString(R.string.sell_price, order.rental_price))
            binding.orderTypeRental.rentalTerm.setText(getString(R.string.term_rental, order.rental_term))
        }


        // The message frame becomes visible only for a non-null, non-empty list; otherwise it
        // keeps its layout visibility.
        if (order.unable_message != null) {
            if (order.unable_message!!.size > 0) {
                binding.orderTypeMessageFrame.visibility = View.VISIBLE
                addMessageTextView(order.unable_message!!)
            }
        }
    }

    /**
     * Adds one full-width TextView per message at 15dp grey text with 10dp side and 4dp top/bottom
     * padding, in list order.
     */
    private fun addMessageTextView(message: ArrayList<String>) {
        for (i in message.indices) {
            val tv = TextView(this)
            val param = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tv.setLayoutParams(param)
            tv.setText(message[i])
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            tv.setTextColor(Color.parseColor("#666666"))
            tv.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4))
            binding.orderTypeMessage.addView(tv)
        }
    }

    /**
     * Multiplies dp by the display density and truncates; for example 10dp at density 2.75 gives
     * 27.5, returned as 27.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), this.getResources().getDisplayMetrics()
        ).toInt()
    }

    /**
     * Closes any book open in BookPlayer and prints the stack trace into a memory buffer. It then
     * shows it in a non-cancelable dialog whose confirm button finishes with RESULT_CLOSE. If
     * UTF-8 decoding throws, the dialog appears without a message.
     */
    private fun errorStop(throwable: Throwable) {
        BookPlayer.getInstance().closeOpenedBook()
        val baos = ByteArrayOutputStream(200)
        val ps = PrintStream(baos)
        throwable.printStackTrace(ps)
        this.postHandler.post(Runnable {
            val dialog = SafeAlertDialog(this)
            dialog.setTitle(R.string.app_error_raise)
            try {
                dialog.setMessage(baos.toString("utf-8"))
            } catch (ignored: UnsupportedEncodingException) {
            }
            dialog.setCancelable(false)
            dialog.setPositiveButton(
                this.getString(com.radaee.viewlib.R.string.confirm)
            ) { dialog, which ->
                setResult(RESULT_CLOSE)
                finish()
            }
            dialog.show()
        })
    }

    private fun toastPayProcessing() {
        BookPlayer.showToast(this, this.getString(R.string.processing_pay), Toast.LENGTH_SHORT)
    }

    /**
     * series_num takes precedence over serial_num. When both are null or empty, nothing opens. The
     * page address goes through MelvetoURLUtil.appendMemberNum before the view intent starts.
     */
    private fun openDetail() {
        val url: String?
        if (!order.series_num.isNullOrEmpty()) {
            url =
                "https://www.melveto.com/mRoute.asp?site=melveto&page_type=detail&login=N&series_num=" + order.series_num

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MelvetoURLUtil.appendMemberNum(url))))
        } else if (!order.serial_num.isNullOrEmpty()) {
            url =
                "https://www.melveto.com/mRoute.asp?site=storycube&page_type=detail&login=N&serial_num=" + order.serial_num

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MelvetoURLUtil.appendMemberNum(url))))
        }
    }

    /**
     * Acts only when a button becomes checked and then unchecks the other three. Unchecking a
     * button changes nothing else, so all four can end up unchecked; typeFinish catches that case.
     */
    private fun changeTypeOption(button: CompoundButton) {
        if (button.isChecked) {
            if (button == binding.orderTypeFreeticket.freeTicketRadio) {
                binding.orderTypeBuy.buyRadio.isChecked = false
                binding.orderTypeRental10.rental10Radio.isChecked = false
                binding.orderTypeRental.rentalRadio.isChecked = false
            } else if (button == binding.orderTypeBuy.buyRadio) {
                binding.orderTypeFreeticket.freeTicketRadio.isChecked = false
                binding.orderTypeRental10.rental10Radio.isChecked = false
                binding.orderTypeRental.rentalRadio.isChecked = false
            } else if (button == binding.orderTypeRental10.rental10Radio) {
                binding.orderTypeFreeticket.freeTicketRadio.isChecked = false
                binding.orderTypeBuy.buyRadio.isChecked = false
                binding.orderTypeRental.rentalRadio.isChecked = false
            } else if (button == binding.orderTypeRental.rentalRadio) {
                binding.orderTypeFreeticket.freeTicketRadio.isChecked = false
                binding.orderTypeBuy.buyRadio.isChecked = false
                binding.orderTypeRental10.rental10Radio.isChecked = false
            }
        }
    }

    private fun typeFinish() {
        // Double protection against a second request; the confirm listener already checks
        // isPending.
        if (isPending) return
        // With no option checked, this only shows a toast; isPending stays false and no request is
        // made.
        if (!binding.orderTypeFreeticket.freeTicketRadio.isChecked) {
            if (!binding.orderTypeBuy.buyRadio.isChecked) {
                if (!binding.orderTypeRental10.rental10Radio.isChecked) {
                    if (!binding.orderTypeRental.rentalRadio.isChecked) {
                        BookPlayer.showToast(
                            this, this.getString(R.string.select_service_type),
                            Toast.LENGTH_SHORT
                        )
                        return
                    }
                }
            }
        }

        binding.progressBar1.visibility = View.VISIBLE
        isPending = true
        // The free-ticket path leaves the order's service type untouched, and the task later picks
        // it with getMostUseableServiceType. The other options rewrite it through
        // changeServiceType.
        var isFreeTicket = false
        if (binding.orderTypeFreeticket.freeTicketRadio.isChecked) {
            isFreeTicket = true
        } else if (binding.orderTypeBuy.buyRadio.isChecked) {
            order.changeServiceType("buy")
        } else if (binding.orderTypeRental10.rental10Radio.isChecked) {
            order.changeServiceType("rental_10")
        } else if (binding.orderTypeRental.rentalRadio.isChecked) {
            order.changeServiceType("rental")
        }

        CartTasker(isFreeTicket).execute(null)
    }

    /**
     * Builds the cart query from the member number encoded by memberNumUtf8. It adds serial_num
     * and split_num for serial orders, or book_num and series_num otherwise, then service_type. It
     * returns whatever orderCart returns, including null.
     */
    private fun cart(order: Order?, serviceType: String?): Error? {
        var url = "https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=" +
                MelvetoURLUtil.memberNumUtf8(
                    order!!.user_num!!
                )
        if (order.hasSerial_num()) {
            url += "&serial_num=" + order.serial_num
            url += "&split_num=" + order.split_num
        } else {
            url += "&book_num=" + order.book_num
            url += "&series_num=" + order.series_num
        }
        url += "&service_type=" + serviceType

        return B2COrder().orderCart(url)
    }

    /**
     * Runs on a background thread and yields the Order that onPostExecute acts on. isFreeTicket
     * selects the free-ticket path and is read again in onPostExecute to choose the result code.
     */
    private inner class CartTasker(var isFreeTicket: Boolean) :
        AsyncTask<Void, Void, Order?>() {
        /**
         * Distinguishes a caught exception from a plain null result, since both reach
         * onPostExecute as null.
         */
        private var failed = false

        /**
         * A null result means there is nothing to report: onPostExecute hides the progress bar and
         * leaves the screen open. Any throwable is caught and also becomes null, and onPostExecute
         * then shows an error toast.
         */
        protected override fun doInBackground(vararg p0: Void?): Order? {
            try {
                if (isFreeTicket) {
                    // A successful free-ticket cart continues to the payment step; a cart error is
                    // stored on the shared order and returned without paying.
                    val err = cart(order, order.getMostUseableServiceType())
                    if (err == null) return null
                    if (err.hasError()) {
                        order.error = err
                        return order
                    } else {
                        return freeTicketPayProcess(order)
                    }
                } else if (order.isZeroPrice) {
                    //무료도서
                    return buyFreeBook(order)
                } else {
                    // Paid orders are only added to the cart here. The order returns with or
                    // without an error, and onPostExecute decides by isBuyDone.
                    val err = cart(order, order.sell_type)
                    if (err == null) return null
                    if (err.hasError()) {
                        order.error = err
                    }
                    return order
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                failed = true
                return null
            }
        }

        /**
         * Runs on the UI thread. Clearing isPending first lets the user change options and confirm
         * again after an error.
         */
        protected override fun onPostExecute(order: Order?) {
            isPending = false
            binding.progressBar1.visibility = View.INVISIBLE
            if (order == null && failed) {
                BookPlayer.showToast(this@OrderTypeActivity, getString(R.string.app_error_raise), Toast.LENGTH_SHORT)
            }
            if (order != null) {
                // Server errors show error_message as a toast and keep the screen open for another
                // choice.
                if (order.hasError()) {
                    BookPlayer.showToast(this@OrderTypeActivity, order.error!!.error_message, Toast.LENGTH_SHORT)
                } else {
                    if (isFreeTicket) {
                        try {
                            val intent = Intent()
                            intent.putExtra("order", order)
                            // Free-ticket success hands the processed order back with
                            // RESULT_FREE_TICKET_DONE; the caller receives it when finish below
                            // runs.
                            setResult(RESULT_FREE_TICKET_DONE, intent)
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            errorStop(throwable)
                        }
                    } else {
                        // An order already bought opens ViewNextBookActivity directly and sets no
                        // result here, so the caller gets the default result code.
                        if (order.isBuyDone) {
                            openViewNextBookActivity(order)
                        } else {
                            if (!isOpenedOrderActivity) {
                                isOpenedOrderActivity = true
                                val intent = Intent()
                                intent.putExtra("order", order)
                                intent.putExtra("flag", flag)
                                setResult(RESULT_ORDER, intent)
                            }
                        }
                    }
                    // Every error-free non-null result closes this screen, whichever branch ran
                    // above.
                    finish()
                }
            }
        }
    }

    /**
     * Sends the payment request with the same identifiers as cart plus free_ticket_yn=Y. An error
     * on the first returned entry is returned as is. Otherwise all entries are added to the
     * library. The last entry with isView wins the loop, falling back to the first, and it is
     * marked viewed and sold. Example: of three entries where the second and third have isView,
     * the third is returned. A null or empty list gives null.
     */
    private fun freeTicketPayProcess(order: Order?): Order? {
        var url = (("https://www.melveto.com/xml/b2c_order_process.asp?os=android&member_num="
                + MelvetoURLUtil.memberNumUtf8(
            order!!.user_num!!
        )))
        if (order.hasSerial_num()) {
            url += "&serial_num=" + order.serial_num
            url += "&split_num=" + order.split_num
        } else {
            url += "&book_num=" + order.book_num
            url += "&series_num=" + order.series_num
        }
        url += "&service_type=" + order.getMostUseableServiceType()
        url += "&free_ticket_yn=Y"

        val orderList = B2COrder().payProcess(url) ?: return null

        if (orderList.isNotEmpty()) {
            if (orderList.get(0).hasError()) {
                return orderList.get(0)
            }

            var retOrder = orderList.get(0)
            addMyLibrary(orderList)
            for (i in orderList) {
                if (i.isView) retOrder = i
            }
            retOrder.setView_yn("Y")
            retOrder.setSell_yn("Y")
            return retOrder
        }
        return null
    }

    /**
     * Serial entries are stored at once, each with a one-element split list. Other entries are
     * collected and stored together through putMyLibraryBook, and the books it returns go to
     * BookImgDownload.
     */
    private fun addMyLibrary(orderList: ArrayList<Order>) {
        var download: DownloadDTO?
        var serial: SerialSplitDTO
        var serialList: ArrayList<SerialSplitDTO>
        val list = ArrayList<DownloadDTO>()

        for (i in orderList) {
            // Stops the whole method at the first entry whose user_num is "free". Serial entries
            // before it stay stored, but the collected books are never passed to putMyLibraryBook.
            if ("free" == i.user_num) return

            download = B2COrder.convertDownload(i)
            download.user_num = i.user_num

            if (!i.serial_num.isNullOrEmpty()) {
                download.book_num = i.serial_num
                serial = B2COrder.convertSerial(i)

                serialList = ArrayList<SerialSplitDTO>()
                serialList.add(serial)

                myLibraryManager.putMyLibrarySerial(download, serialList)
            } else{
                list.add(download)
            }
        }

        val bList = myLibraryManager.putMyLibraryBook(list, null)
        if ( bList!=null && bList.isNotEmpty()) {
            val task = BookImgDownload(bList)
            task.doProcess(null)
        }
    }

    /**
     * Two requests: a cart request with sell_type, then, only if it reports no error, a payment
     * request with price=0 and the same identifiers. The payment result is handled as in
     * freeTicketPayProcess. A null from either request returns null with failed unset, so
     * onPostExecute just hides the progress bar.
     */
    private fun buyFreeBook(order: Order?): Order? {
        var url = "https://www.melveto.com/xml/b2c_order_cart.asp?os=android&member_num=" +
                MelvetoURLUtil.memberNumUtf8(
                    order!!.user_num!!
                )
        if (order.hasSerial_num()) {
            url += "&serial_num=" + order.serial_num
            url += "&split_num=" + order.split_num
        } else {
            url += "&book_num=" + order.book_num
            url += "&series_num=" + order.series_num
        }
        url += "&service_type=" + order.sell_type

        val b2c = B2COrder()

        val err = b2c.orderCart(url) ?: return null

        if (!err.hasError()) {
            var url = (("https://www.melveto.com/xml/b2c_order_process.asp?os=android&member_num="
                    + MelvetoURLUtil.memberNumUtf8(
                order.user_num!!
            )))
            url += "&price=0"

            if (order.hasSerial_num()) {
                url += "&serial_num=" + order.serial_num
                url += "&split_num=" + order.split_num
            } else {
                url += "&book_num=" + order.book_num
                url += "&series_num=" + order.series_num
            }
            url += "&service_type=" + order.sell_type

            val orderList = b2c.payProcess(url) ?: return null

            if (orderList.isNotEmpty()) {
                if (orderList.get(0).hasError()) {
                    return orderList.get(0)
                }

                var retOrder = orderList.get(0)
                addMyLibrary(orderList)
                for (i in orderList) {
                    if (i.isView) retOrder = i
                }
                retOrder.setView_yn("Y")
                retOrder.setSell_yn("Y")
                return retOrder
            }
            return null
        } else {
            // A cart error is stored on the order, and the order is returned so onPostExecute can
            // show its message.
            order.error = err
        }
        return order
    }

    /**
     * Finds the library entries stored by addMyLibrary and opens ViewNextBookActivity with them.
     * Non-serial orders look up the series by series_num when present, else the book by book_num,
     * split_num and file type. The series extra is added only when found.
     */
    private fun openViewNextBookActivity(order: Order) {
        val bookDTO: DownloadDTO?
        val seriesDTO: SeriesDTO?
        val intent: Intent?

        if (!order.hasSerial_num()) {
            if (order.hasSeries_num()) {
                bookDTO = myLibraryManager.findDownloadSeries(order.series_num)
            } else {
                bookDTO = myLibraryManager.findBook(order.book_num, order.split_num, order.getFile_type())
            }
            // When no stored book is found, nothing opens; onPostExecute still finishes this
            // screen.
            if (bookDTO == null) return
            seriesDTO = myLibraryManager.findSeries(
                bookDTO.getId(),
                order.book_num, order.split_num, order.getFile_type()
            )
            intent = Intent(this@OrderTypeActivity, ViewNextBookActivity::class.java)
            intent.putExtra("book", bookDTO)
            if (seriesDTO != null) {
                intent.putExtra("series", seriesDTO)
            }
            startActivity(intent)
            return
        }

        //시리얼
        bookDTO = myLibraryManager.findBook(order.serial_num, null, null)

        val serialDTO: SerialSplitDTO? = myLibraryManager.findSerial(
            bookDTO!!.getId(), order
                .getSplit_num()!!, order.getFile_type()!!
        )
        intent = Intent(this@OrderTypeActivity, ViewNextBookActivity::class.java)
        intent.putExtra("book", bookDTO)
        intent.putExtra("serial", serialDTO)
        startActivity(intent)
    }

    /**
     * Result codes sent back to the caller: 8 for closing without an order, 9 for handing the cart
     * order on, 7 for a completed free-ticket order.
     */
    companion object {
        const val RESULT_CLOSE = 8
        const val RESULT_ORDER = 9
        const val RESULT_FREE_TICKET_DONE = 7
    }
}
