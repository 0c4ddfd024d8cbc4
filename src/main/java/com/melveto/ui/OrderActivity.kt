/*
 * Runs a checkout screen for one order passed in the launching intent: it shows the item and the
 * buyer's book cash, mileage and gift card balances, lets the user apply a coupon and pick one
 * balance to pay with, then submits the payment. onCreate reads the order, wires listeners, fills
 * the layout and starts a background coupon fetch. Choosing a coupon sets amount to price minus
 * discount, and checkPayMethod then re-enables and pre-selects the balances that cover it.
 * payFinish validates the input and starts PayTasker, which may check the password, calls the
 * order process, stores bought books in the library and returns the order with result code 7;
 * closing or a fatal error returns 8. isPending is true while PayTasker runs, and every listener
 * checks it to refuse changes.
 */
package com.melveto.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityOrderBinding
import com.melveto.hyoyeon.job.B2COrder
import com.melveto.hyoyeon.job.B2COrder.Coupon
import com.melveto.hyoyeon.job.B2COrder.Error
import com.melveto.hyoyeon.job.B2COrder.Order
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.widget.SafeAlertDialog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale

/**
 * Registered as the coupon spinner's selection listener, but only after CouponListTasker has
 * loaded a non-empty list.
 */
class OrderActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Set just before finish(); from then on dispatchTouchEvent consumes every touch, so no click
     * can start new work while the screen closes.
     */
    private var isFinished = false
    /**
     * Stays null until CouponListTasker returns. When the list is non-empty, index 0 is a
     * synthetic no-coupon entry, so spinner positions equal list indices.
     */
    private var couponList: ArrayList<Coupon>? = null
    private lateinit var adapter: CouponAdapter
    private var order: Order? = null
    /**
     * Balances and prices in won, parsed from the order's string fields in onCreate; price is the
     * order price and amount is what will be charged after any coupon.
     */
    var bookcash: Long = 0
    var savemoney: Long = 0
    var gift: Long = 0
    var price: Long = 0
    var discount: Long = 0
    var amount: Long = 0
    /**
     * True only between payFinish starting PayTasker and its onPostExecute; while it is true,
     * every control reverts the user's change and shows the busy toast.
     */
    var isPending = false
    private lateinit var pre: Preference
    private lateinit var myLibraryManager: MyLibraryManager
    private lateinit var binding : ActivityOrderBinding
    private lateinit var postHandler : Handler
    /**
     * When true, a password is required even if the confirm checkbox is unchecked; payFinish and
     * payProcess OR it with the checkbox state.
     */
    private var isPasswordCheck = false
    /**
     * Last accepted spinner position; used to restore the selection while a payment is pending and
     * to drop discount results that arrive for a coupon no longer selected.
     */
    var mPosition = 0
    /**
     * Read from the intent with a default of 1; only 0 selects the previous-volume label in
     * initLayout, and any other value selects the next-volume label.
     */
    private var flag = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        myLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        pre = BookPlayer.getInstance().preference!!
        isPending = false
        mPosition = 0
        // Created on the main thread, so errorStop can post its dialog from background tasks and
        // still show it on the UI thread.
        postHandler = Handler()
        bookcash = 0L
        savemoney = 0L
        gift = 0L
        price = 0L
        discount = 0L
        amount = 0L
        // Without an order nothing can be shown, so the activity returns result 8 and stops before
        // any layout work.
        order = intent.getParcelableExtra<Parcelable>("order") as Order?
        flag = intent.getIntExtra("flag", 1)
        if (order == null) {
            setResult(8)
            finish()
            return
        }
        // A missing balance field (the !!) or a non-numeric one (toLong) throws here; errorStop
        // needs postHandler and binding, so both must already be set above.
        try {
            price = order!!.price!!.toLong()
            bookcash = order!!.bookcash!!.toLong()
            savemoney = order!!.savemoney!!.toLong()
            gift = order!!.gift_card!!.toLong()
            amount = price
        } catch (e: Throwable) {
            errorStop(e)
            return
        }
        // Listeners are attached before initLayout, so the programmatic checkbox and radio changes
        // made there and in checkPayMethod already pass through changeConfirmCheck and
        // changePayOption.
        findControl()
        isFinished = false
        initLayout()
        // Started last because it reads order fields; until it finishes, the coupon views stay
        // hidden and amount equals price.
        CouponListTasker().execute()
    }

    /**
     * Returning true without calling super swallows the event before any view sees it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return if (isFinished) true else super.dispatchTouchEvent(event)
    }

    /**
     * Back cannot leave the screen mid-payment; otherwise it reports result 8 like the close and
     * cancel buttons.
     */
    override fun onBackPressed() {
        if (isPending == false) {
            setResult(8)
            isFinished = true
            finish()
        } else toastPayProcessing()
    }

    private fun findControl() {
        binding.orderTop.closeBtn.setOnClickListener {
            if (isPending == false) {
                setResult(8)
                isFinished = true
                finish()
            } else toastPayProcessing()  }
        binding.orderPayCancel.cancelBtn.setOnClickListener {
            if (isPending == false) {
                setResult(8)
                isFinished = true
                finish()
            } else toastPayProcessing()  }
        binding.orderBook.detailBtn.setOnClickListener { openDetail() }
        // While a payment is pending, the toggle the user just made is undone by writing back the
        // opposite of the new state.
        binding.orderBookcash.bookcashRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isPending == false) changePayOption(buttonView) else {
                buttonView.isChecked = !isChecked
                toastPayProcessing()
            }
        }
        binding.orderMileage.mileageRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isPending == false) changePayOption(buttonView) else {
                buttonView.isChecked = !isChecked
                toastPayProcessing()
            }
        }
        binding.orderGift.giftRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isPending == false) changePayOption(buttonView) else {
                buttonView.isChecked = !isChecked
                toastPayProcessing()
            }
        }
        // Unchecking this box may open the password dialog through changeConfirmCheck, so it is
        // blocked during payment like the radios.
        binding.orderCheckPasswd.confirmPasswdCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isPending == false) changeConfirmCheck() else {
                buttonView.isChecked = !isChecked
                toastPayProcessing()
            }
        }
        // Hides the keyboard as soon as the password field loses focus.
        binding.orderPasswd.passwdText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) hideSoftKeyboard()
        }
        binding.orderPayCancel.payBtn.setOnClickListener { if (isPending == false) payFinish() else toastPayProcessing() }
    }

    /**
     * Coupon views start hidden until coupons load. The password section has three states: hidden
     * entirely when password_view_yn is "N"; required when password_input_yn is "Y" or the server
     * device key does not match this device; otherwise optional, with the checkbox off and the
     * field hidden.
     */
    private fun initLayout() {
        binding.orderId.userIdTv.text = order!!.id
        if (flag == 0) {
            binding.orderPrevNextBuy.prevNextTv.text = "이전 권을 "
        } else {
            binding.orderPrevNextBuy.prevNextTv.text = "다음 권을 "
        }
        // Any sell_type other than these three leaves the service label as the layout defines it.
        if ("buy" == order!!.sell_type) {
            binding.orderPrevNextBuy.serviceTypeTv.text = getString(R.string.buy)
        } else if ("rental" == order!!.sell_type) {
            binding.orderPrevNextBuy.serviceTypeTv.text = getString(R.string.rental)
        } else if ("rental_10" == order!!.sell_type) {
            binding.orderPrevNextBuy.serviceTypeTv.text = getString(R.string.rental_10)
        }
        // Items with a serial number show name; others show title.
        if (order!!.serial_num.isNullOrEmpty()) {
            binding.orderBook.titleNameTv.text = order!!.title
        } else {
            binding.orderBook.titleNameTv.text = order!!.name
        }
        binding.orderCoupon.couponLayout1.visibility = View.GONE
        binding.couponSpinner.visibility = View.GONE
        binding.coupontView2.visibility = View.GONE
        // Balances are formatted with grouping by parseNumberFormat (for example "15000" becomes
        // "15,000" in a locale using commas), and an unparsable value shows as an empty number.
        binding.orderBookcash.bookcashTv.text =
            getString(R.string.available_bookcash) + " " + parseNumberFormat(order!!.bookcash) + getString(
                R.string.won
            )
        binding.orderMileage.mileageTv.text =
            getString(R.string.available_mileage) + " " + parseNumberFormat(order!!.savemoney) + getString(
                R.string.won
            )
        binding.orderGift.giftTv.text =
            getString(R.string.available_gift) + " " + parseNumberFormat(order!!.gift_card) + getString(
                R.string.won
            )
        // The total shows the price string exactly as received; after a coupon change,
        // onItemSelected rewrites it from amount.
        binding.orderTotalAmount.amountTv.text = order!!.price + getString(R.string.won)
        // amount equals price at this point, so the radios first reflect the undiscounted price.
        checkPayMethod()
        if ("N" != order!!.password_view_yn) {
            // Setting isPasswordCheck before checking the box matters: changeConfirmCheck then
            // sees a required password with a checked box and just shows the field.
            if ("Y" == order!!.password_input_yn || !bypassDeviceKey(order!!.devicekey)) {
                isPasswordCheck = true
                binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = true
            } else {
                isPasswordCheck = false
                binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = false
                binding.orderPasswd.passwdText.visibility = View.GONE
            }
        } else {
            isPasswordCheck = false
            binding.passwdLayout.visibility = View.GONE
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates; at density 2.0, 8 dp gives 16.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), resources.displayMetrics
        ).toInt()
    }

    /**
     * Closes any open book, captures the stack trace in memory and posts a non-cancelable dialog
     * through postHandler, so it can be called from doInBackground. Confirming it returns result 8
     * and finishes.
     */
    private fun errorStop(e: Throwable) {
        BookPlayer.getInstance().closeOpenedBook()
        // 200 is only the starting capacity; the stream grows for longer traces.
        val baos = ByteArrayOutputStream(200)
        e.printStackTrace(PrintStream(baos))
        postHandler.post(object : Runnable {
            override fun run() {
                val b =
                    SafeAlertDialog(this@OrderActivity)
                b.setTitle(R.string.app_error_raise)
                try {
                    // UTF-8 is always supported, so the empty catch only satisfies the checked
                    // exception.
                    b.setMessage(baos.toString("utf-8"))
                } catch (ee: UnsupportedEncodingException) {
                }
                b.setCancelable(false)
                b.setPositiveButton(
                    getString(com.radaee.viewlib.R.string.confirm),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface,
                            id: Int
                        ) {
                            setResult(8)
                            isFinished = true
                            finish()
                        }
                    })
                b.show()
            }
        })
    }

    private fun toastPayProcessing() {
        BookPlayer.showToast(
            this@OrderActivity,
            getString(R.string.processing_pay),
            Toast.LENGTH_SHORT
        )
    }

    /**
     * Returns true, meaning no forced password, when the server sent no device key. Otherwise it
     * removes dashes and braces, lowercases, and compares with the stored key with dashes removed:
     * "{AB-12}" becomes "ab12" and matches a stored "ab-12", but not a stored "AB-12", because the
     * stored side is not lowercased.
     */
    private fun bypassDeviceKey(_deviceKey: String?): Boolean {
        var deviceKey = _deviceKey
        return if (deviceKey == null || deviceKey.length == 0) true else {
            deviceKey = deviceKey.replace("[-\\{\\}]".toRegex(), "")
            deviceKey.lowercase(Locale.getDefault()) == pre.device_key!!.replace("-", "")
        }
    }

    /**
     * A null or non-numeric string makes the conversion throw, which is caught, and the result is
     * an empty string.
     */
    private fun parseNumberFormat(str: String?): String {
        val format = NumberFormat.getInstance()
        try {
            return format.format(str!!.toLong())
        } catch (ee: java.lang.Exception) {
        }
        return ""
    }

    /**
     * Renders coupons by name; both views index couponList, which is the same ArrayList passed in
     * as objects, so positions and count agree.
     */
    private inner class CouponAdapter(
        context: Context,
        private val resource: Int,
        private val dropDownResource: Int,
        objects: ArrayList<Coupon>?
    ) : ArrayAdapter<Coupon>(context, resource, objects!!) {
        private val inflater: LayoutInflater
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val inflated: TextView
            if (convertView == null) {
                // Reuses convertView when the spinner offers one and inflates without a parent
                // otherwise; the same applies to the drop-down rows below.
                inflated = inflater.inflate(resource, null) as TextView
            } else {
                inflated = convertView as TextView
            }
            val coupon = couponList!![position]
            inflated.text = coupon.name
            return inflated
        }

        override fun getDropDownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val inflated: CheckedTextView
            if (convertView == null) {
                inflated = inflater.inflate(dropDownResource, null) as CheckedTextView
            } else {
                inflated = convertView as CheckedTextView
            }
            val coupon = couponList!![position]
            inflated.text = coupon.name
            return inflated
        }

        /**
         * The inflater comes from the context passed to the adapter, which is this activity.
         */
        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    /**
     * Position 0 clears the discount; a coupon whose discount is still unknown (null) triggers a
     * fetch; a known discount is applied directly. Example: price 5000 with discount 1500 gives
     * amount 3500, shown as 3500, the won string and the discount in parentheses.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (isPending == true) {
            // Selection changes are refused during payment by jumping back to the last accepted
            // position.
            binding.couponSpinner.setSelection(mPosition)
            toastPayProcessing()
        } else {
            mPosition = position
            if (position == 0) {
                discount = 0
                amount = price
                binding.orderTotalAmount.amountTv.text = amount.toString() + getString(R.string.won)
                checkPayMethod()
            } else {
                val coupon = couponList!![position]
                if (coupon.discount_amount == null) {
                    // Without a network the discount cannot be fetched, so the choice is reset to
                    // no coupon.
                    if (BookPlayer.getInstance().isConnectedNetwork == false) {
                        mPosition = 0
                        binding.couponSpinner.setSelection(0)
                        BookPlayer.showToast(
                            this@OrderActivity,
                            getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT
                        )
                    } else {
                        // The pay button stays disabled until CouponDiscountTask finishes, so no
                        // payment can be started with the amount for the previous selection.
                        binding.progressBar1.visibility = View.VISIBLE
                        binding.orderPayCancel.payBtn.isEnabled = false
                        CouponDiscountTask().execute(coupon)
                    }
                } else {
                    // A discount cached on the Coupon by an earlier fetch is reused without
                    // another request.
                    discount = coupon.discount_amount!!.toLong()
                    amount = price - discount
                    binding.orderTotalAmount.amountTv.text =
                        amount.toString() + getString(R.string.won) + "(할인 " + discount + getString(
                            R.string.won
                        ) + ")"
                    checkPayMethod()
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
    /**
     * Prefers series_num; falls back to serial_num; does nothing when both are empty. The page
     * opens in whatever app handles ACTION_VIEW, with the member number appended by
     * MelvetoURLUtil.
     */
    private fun openDetail() {
        if (order!!.series_num.isNullOrEmpty()) {
            if (!order!!.serial_num.isNullOrEmpty()) {
                val url =
                    MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=storycube&page_type=detail&login=N&serial_num=" + order!!.serial_num)
                startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
            }
        } else {
            val url =
                MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=melveto&page_type=detail&login=N&series_num=" + order!!.series_num)
            startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
        }
    }

    /**
     * Requests the member's usable coupons for this item: serial items send serial_num and
     * split_num, and other items send book_num. Any failure yields null, which keeps the coupon
     * views hidden.
     */
    private inner class CouponListTasker : AsyncTask<Void?, Void?, ArrayList<Coupon>?>() {
        override fun doInBackground(vararg param: Void?): ArrayList<Coupon>? {
            try {
                var url =
                    "https://www.ebookstore.example/xml/member_coupon_list.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(
                        order!!.user_num!!
                    )
                if (order!!.hasSerial_num()) {
                    url = url + "&serial_num=" + order!!.serial_num
                    url = url + "&split_num=" + order!!.split_num
                } else url = url + "&book_num=" + order!!.book_num
                url = url + "&service_type=" + order!!.sell_type
                // This local order is the parsed response and shadows the activity's order field
                // for the rest of the block.
                val order = B2COrder().getOrder(url)
                return order?.couponList
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs on the UI thread, so it may touch views and the couponList field directly.
         */
        override fun onPostExecute(couponList: ArrayList<Coupon>?) {
            this@OrderActivity.couponList = couponList
            if (this@OrderActivity.couponList != null && !this@OrderActivity.couponList!!
                    .isEmpty()
            ) {
                // "No coupon" entry at the top of the list
                val def = Coupon()
                // The position-0 branch of onItemSelected never reads these values; they only give
                // the entry a name and zeros.
                def.discount_amount = "0"
                def.member_coupon_num = "0"
                def.name = "선택하지 않음"
                // Inserting at 0 shifts every server coupon up by one, which is why any position
                // above 0 means a real coupon.
                this@OrderActivity.couponList!!.add(0, def)
                adapter = CouponAdapter(
                    this@OrderActivity, android.R.layout.simple_spinner_item,
                    android.R.layout.simple_spinner_dropdown_item, this@OrderActivity.couponList
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding.couponSpinner.adapter = adapter
                // Set after the adapter, so the spinner's initial report of position 0 reaches
                // onItemSelected and takes the no-coupon branch.
                binding.couponSpinner.onItemSelectedListener =
                    this@OrderActivity
                binding.orderCoupon.couponLayout1.visibility = View.VISIBLE
                binding.couponSpinner.visibility = View.VISIBLE
                binding.coupontView2.visibility = View.VISIBLE
            } else {
                binding.orderCoupon.couponLayout1.visibility = View.GONE
                binding.couponSpinner.visibility = View.GONE
                binding.coupontView2.visibility = View.GONE
            }
        }
    }

    /**
     * Fetches the discount for one coupon and writes it onto that Coupon, so later selections of
     * it skip the network. On failure, errorStop is posted and the coupon comes back with its
     * discount still null.
     */
    private inner class CouponDiscountTask :
        AsyncTask<Coupon, Void?, Coupon>() {
        override fun doInBackground(vararg param: Coupon): Coupon {
            var url =
                "https://www.ebookstore.example/xml/coupon_discount.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(
                    order!!.user_num!!
                )
            // serial_num and price are sent only for serial items; other items send neither.
            if (!order!!.serial_num.isNullOrEmpty()) {
                url = url + "&serial_num=" + order!!.serial_num
                url = url + "&price=" + order!!.price
            }
            url = url + "&service_type=" + order!!.sell_type
            val coupon = param[0]
            // This local order is a B2COrder request helper and shadows the activity's order
            // field.
            val order = B2COrder()
            url = url + "&member_coupon_num=" + coupon.member_coupon_num
            try {
                val discount = order.getCouponDiscountAmount(url)
                coupon.discount_amount = discount
                return coupon
            } catch (e: Throwable) {
                this@OrderActivity.errorStop(e)
            }
            return coupon
        }

        /**
         * Runs on the UI thread and re-enables the pay button first, even if the result is then
         * discarded.
         */
        override fun onPostExecute(result: Coupon) {
            binding.progressBar1.visibility = View.INVISIBLE
            binding.orderPayCancel.payBtn.isEnabled = true
            // An identity check: if the user picked another entry while this ran, the discount
            // stays cached on the coupon but is not applied.
            if (couponList!![mPosition] !== result) return
            // A failed fetch leaves discount_amount null; the early return keeps the previous
            // amount and total text.
            discount = result.discount_amount?.toLong() ?: return
            amount = price - discount
            binding.orderTotalAmount.amountTv.text =
                amount.toString() + getString(R.string.won) + "(할인 " + discount + getString(
                    R.string.won
                ) + ")"
            checkPayMethod()
        }
    }

    /**
     * Each balance that covers amount is enabled; the first one in the order book cash, mileage,
     * gift card is checked, and balances that do not cover it are disabled and unchecked. Example:
     * amount 3000, bookcash 1000, savemoney 5000, gift 4000 leaves book cash off, mileage checked
     * and gift enabled but unchecked. If none covers, all three end up off.
     */
    private fun checkPayMethod() {
        var done = false
        if (amount <= bookcash) {
            binding.orderBookcash.bookcashRadio.isEnabled = true
            binding.orderBookcash.bookcashRadio.isChecked = true
            done = true
        } else {
            binding.orderBookcash.bookcashRadio.isEnabled = false
            binding.orderBookcash.bookcashRadio.isChecked = false
        }
        if (amount <= savemoney) {
            if (!done) {
                binding.orderMileage.mileageRadio.isChecked = true
                done = true
            }
            binding.orderMileage.mileageRadio.isEnabled = true
        } else {
            binding.orderMileage.mileageRadio.isEnabled = false
            binding.orderMileage.mileageRadio.isChecked = false
        }
        if (amount <= gift) {
            if (!done) {
                binding.orderGift.giftRadio.isChecked = true
            }
            binding.orderGift.giftRadio.isEnabled = true
        } else {
            binding.orderGift.giftRadio.isEnabled = false
            binding.orderGift.giftRadio.isChecked = false
        }
    }

    /**
     * Makes the three buttons behave like one radio group. Only a button becoming checked clears
     * the other two; unchecking changes nothing else.
     */
    private fun changePayOption(view: CompoundButton) {
        if (view === binding.orderBookcash.bookcashRadio && view.isChecked) {
            binding.orderMileage.mileageRadio.isChecked = false
            binding.orderGift.giftRadio.isChecked = false
        } else if (view === binding.orderMileage.mileageRadio && view.isChecked) {
            binding.orderBookcash.bookcashRadio.isChecked = false
            binding.orderGift.giftRadio.isChecked = false
        } else if (view === binding.orderGift.giftRadio && view.isChecked) {
            binding.orderBookcash.bookcashRadio.isChecked = false
            binding.orderMileage.mileageRadio.isChecked = false
        }
    }

    /**
     * Checks in order: a non-empty password when one is required, that the chosen balance covers
     * amount, that some balance is chosen, and network access. Only then does it mark the payment
     * pending and start PayTasker with the checkbox state and password text read here on the UI
     * thread.
     */
    private fun payFinish() {
        if (isPasswordCheck || binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked) {
            if (binding.orderPasswd.passwdText.text.toString().length == 0) {
                BookPlayer.showToast(this, getString(R.string.need_passwd), Toast.LENGTH_SHORT)
                return
            }
        }
        if (binding.orderBookcash.bookcashRadio.isChecked && amount > bookcash) {
            BookPlayer.showToast(
                this,
                getString(R.string.bookcash_amount_lessthen_pay_amount),
                Toast.LENGTH_SHORT
            )
            return
        }
        if (binding.orderMileage.mileageRadio.isChecked && amount > savemoney) {
            BookPlayer.showToast(
                this,
                getString(R.string.mileage_amount_lessthen_pay_amount),
                Toast.LENGTH_SHORT
            )
            return
        }
        if (binding.orderGift.giftRadio.isChecked && amount > gift) {
            BookPlayer.showToast(
                this,
                getString(R.string.gift_amount_lessthen_pay_amount),
                Toast.LENGTH_SHORT
            )
            return
        }
        // With no balance chosen, the toast shows the bookcash string and no payment starts.
        if (!binding.orderBookcash.bookcashRadio.isChecked && !binding.orderMileage.mileageRadio.isChecked && !binding.orderGift.giftRadio.isChecked) BookPlayer.showToast(
            this,
            getString(R.string.bookcash),
            Toast.LENGTH_SHORT
        ) else {
            if (BookPlayer.getInstance().isConnectedNetwork == false) BookPlayer.showToast(
                this,
                getString(R.string.network_is_disconnected),
                Toast.LENGTH_SHORT
            ) else {
                binding.progressBar1.visibility = View.VISIBLE
                // Set before execute so every listener blocks at once; PayTasker.onPostExecute
                // clears it.
                isPending = true
                PayTasker(
                    binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked,
                    binding.orderPasswd.passwdText.text.toString()
                )
                    .execute(null as Void?)
            }
        }
    }

    /**
     * Blocking network call, used only from background tasks. nextCheck is sent as
     * password_input_yn "Y" or "N", the password is URL-encoded, and the device key is sent with
     * its dashes removed.
     */
    @Throws(IOException::class)
    private fun checkPassword(password: String, nextCheck: Boolean): Error? {
        val orderProcess = B2COrder()
        var url =
            ("https://www.ebookstore.example/xml/validate_password.asp?member_num="
                    + MelvetoURLUtil.memberNumUtf8(order!!.user_num!!))
        url = url + "&devicekey=" + pre.device_key!!.replace("-", "")
        url = url + "&password=" + URLEncoder.encode(password, "utf-8")
        url = url + "&password_input_yn=" + if (nextCheck) "Y" else "N"
        return orderProcess.validatePassword(url)
    }

    /**
     * Builds the order request from the chosen balance, the item identifiers and the coupon.
     * payMethod is null only if no radio is checked, which payFinish already refuses.
     */
    @Throws(IOException::class)
    private fun payProcess(): ArrayList<Order>? {
        var payMethod: String? = null
        payMethod = if (binding.orderBookcash.bookcashRadio.isChecked()) "bookcash" else if (binding.orderMileage.mileageRadio.isChecked()) "savemoney" else if (binding.orderGift.giftRadio.isChecked()) "gift_card" else null
        var url =
            "https://www.ebookstore.example/xml/b2c_order_process.asp?os=android&member_num=" + MelvetoURLUtil.memberNumUtf8(
                order!!.user_num!!
            )
        url = url + "&devicekey=" + pre.device_key!!.replace("-", "")
        url = url + "&password_input_yn=" + if (isPasswordCheck || binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked()) "Y" else "N"
        url = url + "&paymethod=" + payMethod
        if (order!!.serial_num.isNullOrEmpty()) {
            url = url + "&series_num=" + order!!.series_num
        } else {
            url = url + "&serial_num=" + order!!.serial_num
        }
        url = url + "&service_type=" + order!!.sell_type
        // With a real coupon selected, it sends the coupon number and the discounted amount;
        // otherwise it sends the order's original price string.
        url = if (couponList != null && binding.couponSpinner.selectedItemPosition > 0) {
            val coupon = couponList!![binding.couponSpinner.selectedItemPosition]
            url + "&member_coupon_num=" + coupon.member_coupon_num + "&price=" + amount
        } else {
            url + "&price=" + order!!.price
        }
        url = url + "&file_type=" + order!!.file_type
        val orderProcess = B2COrder()
        return orderProcess.payProcess(url)
    }

    /**
     * Orders without serial_num are gathered and stored in one putMyLibraryBook call. Each serial
     * order is stored at once as a serial with a single split, its serial_num used as book_num.
     * Cover images are then downloaded only for the books that putMyLibraryBook returns.
     */
    @Throws(IOException::class)
    private fun addMyLibrary(orderList: ArrayList<Order>) {
        val bList = ArrayList<DownloadDTO?>()
        for (o in orderList) {
            val book = B2COrder.convertDownload(o)
            book.user_num = o.user_num
            if (o.serial_num.isNullOrEmpty()) {
                bList.add(book)
                continue
            }
            book.book_num = o.serial_num
            val split = B2COrder.convertSerial(o)
            val sl = ArrayList<SerialSplitDTO>()
            sl.add(split)
            myLibraryManager.putMyLibrarySerial(book, sl)
        }
        val bookList = myLibraryManager.putMyLibraryBook(bList, null)
        if (bookList != null && !bookList.isEmpty()) {
            BookImgDownload(bookList).doProcess(null)
        }
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide from.
     */
    fun hideSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Unchecking while a password is required opens passwordDialog instead of hiding the field;
     * the dialog's outcome decides the final state. Otherwise, unchecking hides and clears the
     * field, and checking shows it.
     */
    private fun changeConfirmCheck() {
        val isChecked = binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked
        if (isPasswordCheck && !isChecked) passwordDialog() else if (!isChecked) {
            binding.orderPasswd.passwdText.visibility = View.GONE
            binding.orderPasswd.passwdText.setText("")
            hideSoftKeyboard()
        } else {
            binding.orderPasswd.passwdText.visibility = View.VISIBLE
        }
    }

    /**
     * Confirm with text starts PasswordCheckTasker. Confirm with an empty field only shows a
     * toast, and isPasswordCheck stays true, so payFinish still asks for a password. Cancel
     * re-checks the box, which shows the field again through changeConfirmCheck.
     */
    private fun passwordDialog() {
        val inflater = LayoutInflater.from(this@OrderActivity)
        val editLayout: View = inflater.inflate(R.layout.order_password_dialog, null)
        SafeAlertDialog(this@OrderActivity)
            .setTitle(getString(R.string.passwd_input_))
            .setMessage(getString(R.string.you_need_passwd_))
            .setView(editLayout)
            .setCancelable(false)
            .setPositiveButton(
                getString(com.radaee.viewlib.R.string.confirm),
                { dialog, which ->
                    val editPasswd = (dialog as AlertDialog)
                        .findViewById<EditText>(R.id.editText1)

                    val passwd = editPasswd!!.text.toString()
                    if (passwd.length > 0) PasswordCheckTasker().execute(passwd) else BookPlayer.showToast(
                        this@OrderActivity, getString(R.string.need_passwd),
                        Toast.LENGTH_SHORT
                    )
                })
            .setNeutralButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, which ->
                    isPasswordCheck = true
                    binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = true
                }).create().show()
    }

    /**
     * Validates the typed password with password_input_yn "N". A match removes the requirement;
     * anything else keeps it.
     */
    private inner class PasswordCheckTasker :
        AsyncTask<String?, Void?, Error?>() {
        override fun doInBackground(vararg str: String?): Error? {
            val passwd = str[0]
            try {
                // On an exception, errorStop is posted and null is returned, which onPostExecute
                // treats as a system failure.
                return checkPassword(passwd!!, false)
            } catch (e: Throwable) {
                errorStop(e)
            }
            return null
        }

        override fun onPostExecute(result: Error?) {
            try {
                if (result == null) {
                    BookPlayer.showToast(
                        this@OrderActivity, getString(R.string.system_fail_report_cs),
                        Toast.LENGTH_SHORT
                    )
                    isPasswordCheck = true
                    binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = true
                } else {
                    // Only an error_num of "Y" counts as a match.
                    if ("Y" != result.error_num) {
                        // 비밀번호 불일치
                        BookPlayer.showToast(
                            this@OrderActivity, getString(R.string.mismatched_passwd),
                            Toast.LENGTH_SHORT
                        )
                        isPasswordCheck = true
                        binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = true
                    } else {
                        // 비밀번호 일치
                        isPasswordCheck = false
                        binding.orderCheckPasswd.confirmPasswdCheckBox.isChecked = false
                        binding.orderPasswd.passwdText.visibility = View.GONE
                        binding.orderPasswd.passwdText.setText("")
                        hideSoftKeyboard()
                    }
                }
            } catch (e: Throwable) {
                errorStop(e)
            }
        }
    }

    /**
     * Receives the checkbox state and password text from payFinish, so doInBackground does not
     * read those views itself.
     */
    private inner class PayTasker(
        private val confirmPasswdChecked: Boolean,
        private val passwd: String
    ) : AsyncTask<Void?, Void?, Order?>() {
        override fun doInBackground(vararg v: Void?): Order? {
            // A null validation result or an exception returns null (a generic failure); a
            // mismatch returns a synthetic Order whose error carries the mismatch message and
            // error_num "N".
            if (isPasswordCheck || confirmPasswdChecked) {
                try {
                    val er = checkPassword(passwd, true)
                    if (er == null) {
                        return null
                    } else {
                        if ("Y" != er.error_num) {
                            val err = Error()
                            err.error_num = "N"
                            err.error_message = getString(R.string.mismatched_passwd)
                            val order = Order()
                            order.error = err
                            return order
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    return null
                }
            }
            try {
                // A null or empty order list, or an exception from payProcess or addMyLibrary, all
                // end in a null result.
                val orderList = payProcess()
                if (orderList == null) return null
                if (!orderList.isEmpty()) {
                    // Only the first entry's error is checked; if it failed, that entry is
                    // returned so its message can be shown.
                    if (!orderList[0].hasError()) {
                        var order = orderList[0]
                        addMyLibrary(orderList)
                        // the last order marked for viewing wins
                        for (o in orderList) {
                            if (o.isView) order = o
                        }
                        return order
                    }
                    return orderList[0]
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Clears isPending first so the controls work again. An error result shows its message and
         * keeps the screen open; a success returns the order with result code 7 and finishes; null
         * shows the system-failure toast.
         */
        override fun onPostExecute(result: Order?) {
            isPending = false
            if (result != null) {
                if (result.hasError()) {
                    binding.progressBar1.visibility = View.INVISIBLE
                    val err = result.error
                    BookPlayer.showToast(this@OrderActivity, err!!.error_message, Toast.LENGTH_SHORT)
                } else {
                    try {
                        val i = Intent()
                        // If packing the extra throws, errorStop is posted, but the screen still
                        // finishes below.
                        i.putExtra("order", result as Parcelable)
                        setResult(7, i)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        errorStop(e)
                    }
                    isFinished = true
                    finish()
                }
            } else {
                binding.progressBar1.visibility = View.INVISIBLE
                BookPlayer.showToast(
                    this@OrderActivity,
                    getString(R.string.system_fail_report_cs),
                    Toast.LENGTH_SHORT
                )
            }
        }
    }
}
