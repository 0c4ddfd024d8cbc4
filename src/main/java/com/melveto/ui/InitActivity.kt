/*
 * Runs the app's startup screen. It first steps through runtime permission requests, which cover
 * storage only before Android 10 and phone state and camera on every version. It can then pass
 * through a lock screen. After that, an AsyncTask does one-time setup (fonts, TTS voices), device
 * registration and a version check, and turns a launching deep-link URI into one of the route
 * constants. Worker-thread code writes openBook, openSeries, openSerial, view, updateUrl and
 * intentResult, and onPostExecute or the update dialog reads them to start the next activity. Any
 * view change made from the worker goes through postHandler. Calls run in this order: the
 * permission chain, then init, initialize, intentService and finally onPostExecute.
 */
package com.melveto.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityInitBinding
import com.melveto.hyoyeon.job.B2CDownService
import com.melveto.hyoyeon.job.B2CWebService
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.hyoyeon.job.FindBookInfo
import com.melveto.hyoyeon.job.InitExtractFont
import com.melveto.hyoyeon.job.IntentFilter
import com.melveto.hyoyeon.job.PreInit
import com.melveto.hyoyeon.job.RegisterGcmDevice
import com.melveto.hyoyeon.job.RegisterPmsDevice
import com.melveto.hyoyeon.job.SyncBookFileDownload
import com.melveto.hyoyeon.job.VersionCheck
import com.melveto.hyoyeon.manage.UpdateLendInfo
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.tts.TTSPlayer
import com.melveto.util.CallbackIndicator
import com.melveto.widget.SafeAlertDialog
import com.melveto.booklive.R
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import org.json.JSONArray

/**
 * The activity implements BookFileDownloadCallback, and `this@InitActivity` is passed as an
 * argument to SyncBookFileDownload.doProcess. The three onReceivedDownloadInfo overloads at the
 * end of the class are that interface's implementation.
 */
class InitActivity : AppCompatActivity(), BookFileDownloadCallback {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Code running in doInBackground and in the download callbacks posts through
     * it so that the binding views are only touched on that thread.
     */
    private val postHandler = Handler()
    /**
     * Set in onCreate. doInBackground subtracts it from the current time so the startup screen
     * stays up for at least 500 ms.
     */
    private var startTimeMillis: Long = 0
    /**
     * Filled only by the DeviceCountException catch in doInBackground. onPostExecute forwards it
     * to BookShelfActivity as the "exception" extra.
     */
    private var exception: DeviceCountException? = null

    /**
     * Route codes. doInBackground and intentService return them, and onPostExecute switches on
     * them. NONE is also what doInBackground returns after errorStop. onPostExecute has no branch
     * for NONE, so the activity stays open until the error dialog's button finishes it.
     */
    val NONE = 0
    val BOOKSHELF = 1
    val OPEN_BOOK = 2
    val MOVE_URL = 3
    val MUST_UPDATE = 4
    val ORDER_URL = 5
    val DEVICE_COUNT_EXCEPTION = 6
    val BCODE = 7

    /**
     * Non-null only when VersionCheck returned a non-empty string. While it is set, a BOOKSHELF or
     * OPEN_BOOK result is turned into MUST_UPDATE, and the update dialog's confirm button parses
     * this value as the URI to view.
     */
    private var updateUrl: String? = null
    /**
     * The content LoadActivity opens on OPEN_BOOK, set by the download helpers and by the B2B
     * branch of intentService. When openSeries and openSerial are both set, only the "series"
     * extra is sent.
     */
    private var openBook: DownloadDTO? = null
    private var openSeries: SeriesDTO? = null
    private var openSerial: SerialSplitDTO? = null
    /**
     * Holds the route that was put off when MUST_UPDATE replaced it. It can only be BOOKSHELF or
     * OPEN_BOOK, and the update dialog's cancel button continues with it.
     */
    private var intentResult = NONE

    /**
     * The last group name passed to BookImageDownloadReceive.notifyBegin. Posted messages read it
     * when they run, not when they are posted.
     */
    private var downloadTitle: String? = null
    /**
     * Deep-link target for kind 7, sent to BookShelfActivity as the "url" extra.
     */
    private var moveUrl: String? = null
    /**
     * Taken from the BookPlayer singleton while the activity is being built. The `!!` throws there
     * if the singleton has no preference.
     */
    private val pref: Preference = BookPlayer.getInstance().preference!!
    private lateinit var myLibraryManager: MyLibraryManager
    private var orderNum: String? = null
    private var cb: String? = null
    /**
     * Holds the last view_yn value read, either from the deep link (kind 9) or from the JSON
     * entries in webDown and noLoginWebDown. A case-insensitive "Y" is what lets kinds 9 and 10
     * return OPEN_BOOK.
     */
    private var view: String? = null //view_yn

    /**
     * Set by deep-link kind 11 and sent to BookShelfActivity as the "bcode" extra on the BCODE
     * route.
     */
    private var bcode : String? = null
    private lateinit var binding: ActivityInitBinding

    /**
     * Used before Android 10; permissions29 is used from Android 10 on. onCreate picks between
     * them with BookPlayer.hasAndroid10().
     */
    private val permissionsTo28 = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA
    )

    private val permissions29 = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA
    )

    /**
     * Refreshed by setPermissionState. storagePermissionAllowed is only written before Android 10,
     * so on later versions it keeps its initial false.
     */
    private var storagePermissionAllowed = false
    private var phoneStatePermissionAllowed = false
    private var cameraPermissionAllowed = false
    /**
     * Only checkAllPermissions writes this, and only to true. checkPermissionResult reads it to
     * choose between the result dialog and going straight to init.
     */
    private var showRequestPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInitBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 전체 화면(immersive sticky) 모드
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The lateinit field must be set before checkB2bLendInfoIntent or onReceivedDownloadInfo
        // runs. Both of those can only run after initialize has started, which happens after this
        // line.
        myLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        // This is the start point for the 500 ms minimum display time worked out in
        // doInBackground.
        startTimeMillis = System.currentTimeMillis()
        intentResult = NONE
        updateUrl = null

        // The permission explanation layout's button hides the layout and starts the request chain
        // from its first step.
        binding.permissionCheck.permissionProcessBtn.setOnClickListener {
            binding.permissionCheck.permissionCheckLayout.visibility = View.GONE
            permissionProcess(0)
        }

        // Back presses are allowed until init sets state to 1.
        state = 0
        val context = this@InitActivity

        // Two NotificationController instances are created and not kept: one uses the push channel
        // strings and passes true, the other uses the TTS channel strings and passes false.
        NotificationController(
            context,
            getString(R.string.notification_channel_id_push),
            getString(R.string.notification_channel_name_push),
            true
        )

        NotificationController(
            context,
            getString(R.string.notification_channel_id_tts),
            getString(R.string.notification_channel_name_tts),
            false
        )

        if (BookPlayer.hasAndroid10()) {
            checkAllPermissions(permissions29)
        } else {
            checkAllPermissions(permissionsTo28)
        }
    }

    //0-> 최초시작, 1-> 초기화 시작
    private var state = 0

    override fun onBackPressed() {
        // While state is 1 the press is dropped completely, so the user cannot leave during setup
        // or the lock screen handoff.
        if (state == 0) {
            super.onBackPressed()
            finish()
        }
    }

    private fun checkAllPermissions(set: Array<String>) {
        // shouldShowRequestPermissionRationale 은 처음 요청하기 전과 "다시 묻지 않음" 선택 후에 false 를 반환하므로
        // 최초 요청 여부는 pref 의 isFirstPermissionCheck 값으로 확인한다.
        for (k in set.indices) {
            // The loop stops at the first permission that is missing and is still askable, meaning
            // a rationale is due or this is the first check. If there is no such permission, the
            // popup is skipped. For example, on Android 10 with phone state granted and camera
            // refused with "don't ask again" after the first run, checkPermissionResult runs at
            // once and goes to init.
            if (ContextCompat.checkSelfPermission(
                    this@InitActivity,
                    set[k]
                ) != PackageManager.PERMISSION_GRANTED &&
                (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@InitActivity,
                    set[k]
                ) ||
                        pref!!.isFirstPermissionCheck)
            ) {
                showRequestPermission = true
                break
            }
        }

        if (showRequestPermission) {
            showPermissionPopup()
        } else {
            checkPermissionResult()
        }
    }

    /**
     * Only reads grant state and requests nothing. On Android 10 and later the storage pair is
     * skipped, because permissions29 does not ask for it.
     */
    private fun setPermissionState () {
        phoneStatePermissionAllowed = ContextCompat.checkSelfPermission(
            this@InitActivity,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        cameraPermissionAllowed = ContextCompat.checkSelfPermission(
            this@InitActivity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!BookPlayer.hasAndroid10()) {
            storagePermissionAllowed =
                ContextCompat.checkSelfPermission(
                    this@InitActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            this@InitActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The order argument is the first step that may still run. Before Android 10 the steps are
     * storage (0), phone (1) and camera (2); from Android 10 they are phone (0) and camera (1).
     * Each request's request code brings onRequestPermissionsResult back here with the next order.
     * Steps whose permission is granted, or that can no longer be asked, are passed over. For
     * example, before Android 10 with storage granted, order 0 goes on to the phone request (code
     * 1), and that result calls permissionProcess(2) for the camera.
     */
    private fun permissionProcess(order: Int) {
        setPermissionState()
        when {
            BookPlayer.hasAndroid10() -> {
                if (order == 0 && !phoneStatePermissionAllowed &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@InitActivity,
                        Manifest.permission.READ_PHONE_STATE
                    ) || pref!!.isFirstPermissionCheck)
                ) {
                    ActivityCompat.requestPermissions(
                        this@InitActivity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        1
                    )
                } else if (order <= 1 && !cameraPermissionAllowed &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@InitActivity,
                        Manifest.permission.CAMERA
                    ) || pref!!.isFirstPermissionCheck)
                ) {
                    ActivityCompat.requestPermissions(
                        this@InitActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        2
                    )
                } else checkPermissionResult()
            }
            // Storage is asked for only when both READ and WRITE want a rationale, or when this is
            // still the first permission check.
            order == 0 && !storagePermissionAllowed &&
                    ((ActivityCompat.shouldShowRequestPermissionRationale(
                        this@InitActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                this@InitActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )) || pref!!.isFirstPermissionCheck) -> {
                ActivityCompat.requestPermissions(
                    this@InitActivity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    0
                )
            }
            order <= 1 && !phoneStatePermissionAllowed &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@InitActivity,
                        Manifest.permission.READ_PHONE_STATE
                    ) || pref!!.isFirstPermissionCheck) -> {
                ActivityCompat.requestPermissions(
                    this@InitActivity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    1
                )
            }
            order <= 2 && !cameraPermissionAllowed &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@InitActivity,
                        Manifest.permission.CAMERA
                    ) || pref!!.isFirstPermissionCheck) -> {
                ActivityCompat.requestPermissions(
                    this@InitActivity, arrayOf(Manifest.permission.CAMERA), 2
                )
            }
            else -> checkPermissionResult()
        }
    }

    /**
     * grantResults is not read, so the chain moves on whether the user allowed or refused. Only
     * the camera request (code 2) clears isFirstPermissionCheck and saves pref, so the first-check
     * shortcut stays on until the chain has actually asked for the camera.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // From Android 10 the storage step does not exist, so code 1 (phone) leads on to step 1
        // (camera), and code 0 is not handled.
        if (BookPlayer.hasAndroid10()) {
            if (requestCode == 1) {
                permissionProcess(1)
            } else if (requestCode == 2) {
                if (pref!!.isFirstPermissionCheck) {
                    pref.isFirstPermissionCheck = false
                    pref.save()
                }
                checkPermissionResult()
            }
        } else {
            when (requestCode) {
                0 -> permissionProcess(1)
                1 -> permissionProcess(2)
                2 -> {
                    if (pref!!.isFirstPermissionCheck) {
                        pref.isFirstPermissionCheck = false
                        pref.save()
                    }
                    checkPermissionResult()
                }
            }
        }
    }

    /**
     * Flags are refreshed first, so the result dialog shows the grant state after the last
     * request. This method calls init only when the explanation layout was never shown.
     */
    private fun checkPermissionResult() {
        setPermissionState()
        if (showRequestPermission) {
            showPermissionResultPopup()
        } else {
            init()
        }
    }

    /**
     * On Android 10 and later, notificationLayout1 and notificationLayout2 are hidden before the
     * layout appears. The chain then waits for the button set up in onCreate.
     */
    private fun showPermissionPopup() {
        if (BookPlayer.hasAndroid10()) {
            binding.permissionCheck.notificationLayout1.visibility = View.GONE
            binding.permissionCheck.notificationLayout2.visibility = View.GONE
        }
        binding.permissionCheck.permissionCheckLayout.visibility = View.VISIBLE
    }

    private fun showPermissionResultPopup() {
        // On Android 10 and later, storagePermissionAllowed is always false here, because
        // setPermissionState never writes it on those versions.
        val popup = PermissionResultDialog(this@InitActivity)

        popup.showPopup(
            storagePermissionAllowed,
            phoneStatePermissionAllowed,
            cameraPermissionAllowed
        )
    }


    /**
     * Runs on the AsyncTask worker thread, because Tasks.await blocks. Any exception is printed
     * and swallowed, so a registration failure never stops startup. runCatching turns a failed
     * token fetch into null, so the version comparison below still runs.
     */
    private fun checkRegistrationInfo() {
        try {
            val update: BooleanArray

            update = booleanArrayOf(false)
            // The instance-id task is awaited on this background thread, so the block below runs
            // before the `update[0]` check. A changed token is saved to pref inside the block. The
            // one-element array lets the lambda set a flag declared outside it.
            runCatching { Tasks.await(FirebaseInstanceId.getInstance().instanceId) }.getOrNull()?.let { instanceIdResult: InstanceIdResult ->
                val token = instanceIdResult.token
                if (token != pref!!.gcmToken) {
                    update[0] = true
                    pref.gcmToken = token
                    pref.save()
                }
            }
            // Registration is also forced when the stored versionInt differs from VERSION_INT, the
            // same number passed to VersionCheck during initialize.
            if (pref!!.versionInt != BookPlayer.VERSION_INT) update[0] = true
            if (update[0]) {
                // Both registrations run together, PMS first and then GCM, whenever either trigger
                // set the flag.
                RegisterPmsDevice.register(pref)
                RegisterGcmDevice.register(pref)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Setting state to 1 here disables back presses for both paths. The lock screen's answer comes
     * back through onActivityResult with request code 1, which decides whether initialize runs.
     */
    fun init() {
        state = 1
        if (pref!!.lockBookshelfApp) {
            // 보안 설정
            val intent = Intent(this@InitActivity, LockNumberActivity::class.java)
            intent.putExtra("callerActivity", 2) // 2: InitActivity
            startActivityForResult(intent, 1)
        } else initialize()
    }

    private fun initialize() {
        object : AsyncTask<ProgressReceive?, String?, Int>() {
            /**
             * Steps run in this order: pre-init, one-time font and TTS setup, then (only when
             * online) registration and the version check, then deep-link handling, the minimum
             * delay and the update override. DeviceCountException gets its own route, and any
             * other Throwable goes to errorStop.
             */
            override fun doInBackground(vararg args: ProgressReceive?): Int {
                try {
                    PreInit().doProcess()
                    val preference = BookPlayer.getInstance().preference!!
                    // The flag is saved only after extraction returns. If extraction throws, the
                    // flag stays false and extraction is tried again on the next launch. The TTS
                    // voice copy below works the same way.
                    if (!preference.isInstalledFontV2) {
                        publishProgress("폰트 파일 조정중입니다.")
                        InitExtractFont().doProcess()
                        preference.isInstalledFontV2 = true
                        preference.save()
                    }

                    //TTS VOICE 설치
                    if (!preference.isInstallTTSVoice) {
                        publishProgress("TTS voice 파일 복사 중입니다.")
                        TTSPlayer.ttsVoiceCopyAll(this@InitActivity)
                        preference.isInstallTTSVoice = true
                        preference.save()
                    }

                    // 네트워크 연결체크
                    if (BookPlayer.getInstance().isConnectedNetwork) {
                        if (BookPlayer.getInstance().isGooglePlayServiceAvailable) {
                            checkRegistrationInfo()
                        }
                        try {
                            // The local updateUrl shadows the field. Only a non-empty result is
                            // copied to the field, and any failure of the version check is printed
                            // and ignored.
                            val updateUrl = VersionCheck(BookPlayer.VERSION_INT).checkVersion(true)
                            if (updateUrl != null && updateUrl.isNotEmpty()) this@InitActivity.updateUrl =
                                updateUrl
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                    var result = BOOKSHELF
                    // Deep-link handling runs only when the launching intent carries a data URI.
                    // Without one the route stays BOOKSHELF.
                    if (intent != null && intent.data != null) {
                        result = intentService()
                    }
                    // Pads startup to 500 ms. If 180 ms have passed, it sleeps for 320 ms; at 500
                    // ms or more there is no sleep.
                    val pasteTime = System.currentTimeMillis() - startTimeMillis
                    if (pasteTime < 500) {
                        try {
                            Thread.sleep(500 - pasteTime)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // Only BOOKSHELF and OPEN_BOOK are put off for the update prompt. MOVE_URL,
                    // BCODE and DEVICE_COUNT_EXCEPTION go ahead even when an update URL exists.
                    // For example, a preview link returning OPEN_BOOK becomes MUST_UPDATE, and
                    // intentResult is set to OPEN_BOOK.
                    if (updateUrl != null && (result == BOOKSHELF || result == OPEN_BOOK)) {
                        intentResult = result
                        result = MUST_UPDATE
                    }
                    return result
                } catch (e: DeviceCountException) {
                    exception = e
                    return DEVICE_COUNT_EXCEPTION
                } catch (t: Throwable) {
                    // errorStop only posts a dialog. The method then falls through to return NONE.
                    errorStop(t)
                }
                return NONE
            }

            /**
             * Only the first message of each publishProgress call is shown.
             */
            override fun onProgressUpdate(vararg msg: String?) {
                binding.initMessage.text = msg[0]
            }

            /**
             * Runs on the main thread. Every branch that starts an activity also finishes this
             * one, so back from the next screen does not return here.
             */
            override fun onPostExecute(result: Int) {
                pref!!.isCheckedWelcomePage
                when (result) {
                    BOOKSHELF -> {
                        val intent = Intent(this@InitActivity, BookShelfActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    BCODE -> {
                        val intent = Intent(this@InitActivity, BookShelfActivity::class.java)
                        intent.putExtra("bcode", bcode)
                        startActivity(intent)
                        finish()
                    }
                    OPEN_BOOK -> {
                        // Series takes priority over serial for the extra, which is the same order
                        // the update dialog's cancel button uses.
                        val intent = Intent(this@InitActivity, LoadActivity::class.java)
                        intent.putExtra("book", openBook)
                        if (openSeries != null) intent.putExtra(
                        "series",
                        openSeries
                    ) else if (openSerial != null) intent.putExtra("serial", openSerial)
                        startActivity(intent)
                        finish()
                    }
                    MOVE_URL -> {
                        val intent = Intent(this@InitActivity, BookShelfActivity::class.java)
                        intent.putExtra("url", moveUrl)
                        startActivity(intent)
                        finish()
                    }
                    ORDER_URL -> {}
                    // The activity stays open until the user picks a button in the update dialog.
                    MUST_UPDATE -> updateAlert()
                    DEVICE_COUNT_EXCEPTION -> {
                        val intent = Intent(this@InitActivity, BookShelfActivity::class.java)
                        intent.putExtra("exception", exception)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }.execute(BookImageDownloadReceive())
    }

    /**
     * Posted to the main thread. Confirm opens updateUrl with ACTION_VIEW and finishes the
     * activity. If no activity can handle the URI, an error alert is shown, and its button also
     * finishes the activity. Cancel continues with the deferred intentResult route.
     */
    private fun updateAlert() {
        val activity = this@InitActivity
        postHandler.post {
            val dialog = SafeAlertDialog(activity)
            dialog.setTitle(getString(R.string.dialog_app_update))
            dialog.setMessage(getString(R.string.dialog_request_app_update))
            dialog.setPositiveButton(
                getString(com.radaee.viewlib.R.string.confirm)
            ) { _: DialogInterface?, _: Int ->
                val uri = Uri.parse(updateUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    activity.startActivity(intent)
                    activity.finish()
                } catch (t: Throwable) {
                    showAlert(
                        getString(R.string.dialog_app_update),
                        getString(R.string.dialog_error_app_update)
                    )
                }
            }
            dialog.setNegativeButton(
                getString(R.string.cancel)
            ) { _: DialogInterface?, _: Int ->
                if (intentResult == BOOKSHELF) {
                    val intent = Intent(activity, BookShelfActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                } else if (intentResult == OPEN_BOOK) {
                    val intent = Intent(activity, LoadActivity::class.java)
                    intent.putExtra("book", openBook)
                    if (openSeries != null) intent.putExtra("series", openSeries) else if (openSerial != null) intent.putExtra(
                        "serial",
                        openSerial
                    )
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
            dialog.show()
        }
    }

    /**
     * Does nothing once the activity is finishing. Otherwise the posted alert's confirm button
     * closes the activity.
     */
    private fun showAlert(title: String, message: String) {
        if (isFinishing) return
        val activity = this@InitActivity
        postHandler.post {
            val alert = SafeAlertDialog(activity)
            alert.setTitle(title)
            alert.setMessage(message)
            alert.setPositiveButton("확인") { _: DialogInterface?, _: Int ->
                activity.finish()
            }
            alert.show()
        }
    }

    /**
     * The full stack trace is printed into an in-memory buffer, which starts at 200 bytes and
     * grows as needed, and is shown as the dialog text. The dialog is posted because this is
     * called from the worker thread, and its button finishes the activity.
     */
    private fun errorStop(t: Throwable) {
        val bos = ByteArrayOutputStream(200)
        val ps = PrintStream(bos)
        t.printStackTrace(ps)
        val activity = this@InitActivity
        postHandler.post {
            val alert = SafeAlertDialog(activity)
            alert.setTitle("App 에러 발생")
            try {
                alert.setMessage(bos.toString("utf-8"))
            } catch (e: UnsupportedEncodingException) {
            }
            alert.setPositiveButton("확인") { _: DialogInterface?, _: Int ->
                activity.finish()
            }
            alert.show()
        }
    }

    /**
     * Runs on the worker thread. The app's own IntentFilter parses the URI into a kind number plus
     * fields. Kinds 3 and 8 download a preview, 7 moves to a URL, 9 handles an order, 10 a
     * download code, 6 a B2B package and 11 a bcode. Any other kind, and any case that falls out
     * of its branch, gives BOOKSHELF.
     */
    private fun intentService(): Int {
        val uri = intent.data
        val filter = IntentFilter(uri)
        val intentFilter: Int = filter.parse()
        when (intentFilter) {
            // 미리보기
            3 -> {
                downloadPreview(filter.book_num)
                return OPEN_BOOK
            }
            7 -> {
                // An empty or missing move target falls through to BOOKSHELF instead of MOVE_URL.
                val move = filter.move
                if (move != null && move.isNotEmpty()) {
                    moveUrl = move
                    return MOVE_URL
                }
            }
            8 -> {
                downloadPreListen(filter.book_num)
                return OPEN_BOOK
            }
            9 -> {
                // Kind 9 opens the book only if webOrder set openBook and the link's own view
                // value is "Y". Otherwise the order is stored and the route is BOOKSHELF.
                orderNum = filter.order_num
                if (orderNum != null && orderNum!!.isNotEmpty()) {
                    webOrder(orderNum!!, filter.serial_num)
                }
                view = filter.view
                //보여줘야할 컨텐츠 확인
                if (openBook != null && "Y".equals(view, ignoreCase = true)) {
                    return OPEN_BOOK
                }
            }
            10 -> {
                // For kind 10, webDown itself sets both openBook and view from the downloaded
                // JSON, so the check below uses what webDown found.
                cb = filter.cb
                if (cb != null && cb!!.isNotEmpty()) {
                    webDown(cb!!)
                    //보여줘야할 컨텐츠 확인
                    if (openBook != null && "Y"
                            .equals(view, ignoreCase = true)
                    ) return OPEN_BOOK
                }
            }
            6 -> {
                // The B2B lookup fails the whole link when its errorCode is non-empty and not "0",
                // for example "E1". An empty or "0" code carries on.
                val b2bService = filter.findB2b()
                if (b2bService != null) {
                    if (b2bService.errorCode != null && b2bService.errorCode!!
                            .isNotEmpty() && "0" != b2bService.errorCode
                    ) return BOOKSHELF
                    val serieses: MutableList<DownloadDTO?>? = b2bService.series
                    if (serieses != null && !serieses.isEmpty()) {
                        val lends: MutableList<LendDTO?>? = b2bService.lends
                        val downloadDTO: DownloadDTO = b2bService.downloadDTO!!
                        val manager: MyLibraryManager =
                            BookPlayer.getInstance().myLibraryManager!!
                        // Looks for a local copy of the requested book by book number, split and
                        // file type.
                        var downloadDto: DownloadDTO? = null
                        downloadDto = manager.findBook(
                            downloadDTO.book_num,
                            downloadDTO.split_num,
                            downloadDTO.file_type
                        )
                        run {
                            // 다운로드 된 북의 유저와 파라미터 유저가 다를 때
                            if (downloadDto != null
                                && downloadDTO.user_num != downloadDto.user_num
                            ) {
                                val deleteBookid = ArrayList<Long>()
                                deleteBookid.add(downloadDto.id)
                                manager.deleteBookList(deleteBookid)
                                downloadDto = null
                            }
                        }
                        // The lend package is stored and its covers are fetched before deciding
                        // how to open the book. The library entries are saved even when
                        // isOpenViewer is false and the route ends up BOOKSHELF.
                        pubLendPackage(
                            b2bService.library,
                            serieses as ArrayList<DownloadDTO?>,
                            lends as ArrayList<LendDTO?>?
                        )
                        if (b2bService.isOpenViewer) {
                            val series: SeriesDTO? = manager.findSeries(
                                downloadDTO.book_num,
                                downloadDTO.split_num,
                                downloadDTO.file_type
                            )
                            // The local copy is reused only when it exists and its series has a
                            // non-empty download_time. Otherwise the whole package list is
                            // downloaded, and downloadB2bBook sets openBook and openSeries.
                            if (downloadDto != null && series!!.download_time != null && series.download_time!!
                                    .isNotEmpty()
                            ) {
                                openBook = downloadDto
                                openSeries = manager.findSeries(
                                    downloadDTO.book_num,
                                    downloadDTO.split_num,
                                    downloadDTO.file_type
                                )
                                checkB2bLendInfoIntent(
                                    openBook!!,
                                    openSeries
                                )
                            } else {
                                downloadB2bBook(serieses as ArrayList<DownloadDTO?>)
                            }
                            return OPEN_BOOK
                        }
                    } else {
                        // Single-book B2B path: one lend is stored and, if the viewer is
                        // requested, the book is opened from local storage when it has a
                        // download_time, or else downloaded.
                        if (b2bService.downloadDTO != null) {
                            val downloads = java.util.ArrayList<DownloadDTO?>()
                            downloads.add(b2bService.downloadDTO)
                            pubMyLibraryLend(b2bService.library, b2bService.downloadDTO, b2bService.lend)
                            if (b2bService.isOpenViewer) {
                                val manager: MyLibraryManager =
                                    BookPlayer.getInstance().myLibraryManager!!
                                val dto: DownloadDTO? = manager.findBook(
                                    downloads[0]!!.book_num,
                                    downloads[0]!!.split_num,
                                    downloads[0]!!.file_type
                                )
                                if (dto?.download_time != null && dto.download_time!!.isNotEmpty()
                                ) {
                                    openBook = dto
                                    checkB2bLendInfoIntent(openBook!!, null)
                                } else {
                                    downloadB2bBook(downloads)
                                }
                                return OPEN_BOOK
                            }
                        }
                    }
                }
                return BOOKSHELF
            }
            11 -> {
                bcode = filter.bcode
                return BCODE
            }
        }
        return BOOKSHELF
    }

    /**
     * Builds a DownloadDTO that is not stored: service_type 4, the device key as user, split "00",
     * and file type "". downloadPreListen differs only in using file type "D". An IOException from
     * the info lookup is ignored, so the download still runs with whatever fields were filled in.
     */
    private fun downloadPreview(book_num: String?) {
        openBook = DownloadDTO()
        openBook!!.service_type = 4
        openBook!!.user_num = BookPlayer.getInstance().preference!!.device_key
        openBook!!.book_num = book_num
        openBook!!.split_num = "00"
        openBook!!.file_type = ""
        val info = FindBookInfo()
        try {
            info.findBookInfo(openBook!!.book_num!!, openBook!!)
        } catch (e: IOException) {
        }
        val title = openBook!!.title

        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        // The download runs on this worker thread. DownloadCallback posts percentages while it
        // runs, and the completion message is posted after doProcess returns.
        val download = SyncBookFileDownload()
        download.doProcess(
            openBook!!,
            this@InitActivity,
            DownloadCallback(title)
        )
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    private fun downloadPreListen(book_num: String?) {
        openBook = DownloadDTO()
        openBook!!.service_type = 4
        openBook!!.user_num = BookPlayer.getInstance().preference!!.device_key
        openBook!!.book_num = book_num
        openBook!!.split_num = "00"
        openBook!!.file_type = "D"
        val info = FindBookInfo()
        try {
            info.findBookInfo(openBook!!.book_num!!, openBook!!)
        } catch (e: IOException) {
        }
        val title = openBook!!.title

        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        val download = SyncBookFileDownload()
        download.doProcess(
            openBook!!,
            this@InitActivity,
            DownloadCallback(title)
        )
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    /**
     * library, download and lend must all be non-null. A missing one throws NullPointerException,
     * which doInBackground sends to errorStop. A cover is fetched only when the store returns a
     * record.
     */
    private fun pubMyLibraryLend(library: LibraryDTO?, download: DownloadDTO?, lend: LendDTO?) {
        val manager: MyLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        val rsDownload: DownloadDTO? = manager.pubMyLibraryLend(library!!, download!!, lend!!)
        if (rsDownload != null) {
            val bookImgDownload: BookImgDownload
            val bookImgDownloads = java.util.ArrayList<DownloadDTO?>()
            bookImgDownloads.add(rsDownload)
            bookImgDownload = BookImgDownload(bookImgDownloads)
            bookImgDownload.doProcess(BookImageDownloadReceive())
        }
    }

    /**
     * Only runs online and for service_type 3 or 11, and needs a stored lend with a lendinfo_path.
     * It returns early when license_path equals "". UpdateLendInfo runs on its own thread, with
     * series id 0 when there is no series. The caller waits for it only when the book is expired,
     * so the lend info is refreshed before LoadActivity opens it.
     */
    private fun checkB2bLendInfoIntent(dto: DownloadDTO, series: SeriesDTO?) {
        if (BookPlayer.getInstance().isConnectedNetwork && (dto.service_type == 3 || dto.service_type == 11)) {
            val lend: LendDTO? = myLibraryManager.findLend(dto.id)
            if (lend?.lendinfo_path == null || "" == lend.license_path) {
                return
            }
            val updateLendInfo = UpdateLendInfo(dto.id, series?.id ?: 0L, null)
            val thread = Thread(updateLendInfo, "UpdateLendInfo")
            thread.start()
            if (dto.isExpire) {
                try {
                    thread.join()
                } catch (e: InterruptedException) {
                }
            }
        }
    }

    /**
     * Callers pass non-empty lists. The first entry becomes openBook and provides the title for
     * every progress message. Each entry is downloaded in list order, and only the series returned
     * for the first entry is kept as openSeries.
     */
    private fun downloadB2bBook(dtos: ArrayList<DownloadDTO?>) {
        openBook = dtos[0]
        val title = openBook!!.title

        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        val download = SyncBookFileDownload()
        for (i in dtos.indices) {
            if (i == 0) {
                openSeries = download.doB2BProcess(
                    dtos[i],
                    DownloadCallback(title)
                )
            } else {
                download.doB2BProcess(dtos[i], DownloadCallback(title))
            }
        }

        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    /**
     * Whatever putLend returns is passed to the cover downloader, and library must be non-null.
     */
    private fun pubLendPackage(
        library: LibraryDTO?,
        downloads: ArrayList<DownloadDTO?>?,
        lends: ArrayList<LendDTO?>?
    ) {
        val manager = BookPlayer.getInstance().myLibraryManager!!
        val ret = manager.putLend(library!!, downloads, lends)
        val bookImgDownload = BookImgDownload(ret)
        bookImgDownload.doProcess(BookImageDownloadReceive())
    }

    /**
     * B2CWebService fetches the order in a blocking call. Without a serial number, the order's
     * books are stored and the first one is downloaded. With one, the serial splits are stored and
     * the first viewable split is downloaded. Any failure other than DeviceCountException is
     * rethrown as IOException carrying only the message, and doInBackground then sends it to
     * errorStop.
     */
    private fun webOrder(order_num: String, serial_num: String?) {
        val service = B2CWebService(order_num, serial_num)
        service.process()
        val manager = BookPlayer.getInstance().myLibraryManager!!
        if (serial_num == null || serial_num.isEmpty()) {
            val rsBooks = service.list
            if (rsBooks == null || rsBooks.isEmpty()) return
            val putBooks = manager.putMyLibraryBook(rsBooks, null)
            if (putBooks != null && putBooks.isNotEmpty()) {
                val bookImgDownload = BookImgDownload(putBooks)
                bookImgDownload.doProcess(BookImageDownloadReceive())
            }
            try {
                downloadB2cBook(rsBooks[0])
            } catch (e: DeviceCountException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.message)
            }
        } else {
            val serial = service.serial
            val seriallist = service.seriallist
            if (serial == null || seriallist == null || seriallist.isEmpty()) return
            val rsSerials = manager.putMyLibrarySerial(serial, seriallist)
            if (rsSerials == null || rsSerials.isEmpty()) return
            var serialSplit: SerialSplitDTO? = null
            var i = 0
            val ie = seriallist.size
            // Walks seriallist in its own order and picks the first entry marked isView whose
            // split_num matches a stored split. For example, if entries 0 and 1 are not viewable
            // and entry 2 is viewable with split "03", the stored split "03" is chosen.
            while (i < ie) {
                var j = 0
                val je = rsSerials.size
                while (j < je) {
                    if (seriallist[i].split_num
                            .equals(rsSerials[j].split_num) && seriallist[i].isView
                    ) {
                        serialSplit = rsSerials[j]
                        break
                    }
                    j++
                }
                if (serialSplit != null) break
                i++
            }
            // The cover for the book owning the first stored split is fetched even when no
            // viewable split was found and the method returns right after.
            val download_id = rsSerials[0].download_id
            val book = BookPlayer.getInstance().myLibraryManager!!.getBook(download_id)
            val list = ArrayList<DownloadDTO?>()
            list.add(book)
            val bookImgDownload = BookImgDownload(list)
            bookImgDownload.doProcess(BookImageDownloadReceive())
            if (serialSplit == null) return
            try {
                downloadB2cSerial(book, serialSplit)
            } catch (e: DeviceCountException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.message)
            }
        }
    }

    /**
     * Finds the stored record to open. I-books are matched by expire_code and file_code, and a
     * series found that way replaces the book record. Other books are matched by book number,
     * split and file type, and the series is looked up when series_num is non-empty. The method
     * returns without action when nothing is stored, and skips the download when file_name and
     * download_time are already set, on the series if there is one.
     */
    private fun downloadB2cBook(dto: DownloadDTO) {
        var rsDownload: DownloadDTO? = null
        val manager = BookPlayer.getInstance().myLibraryManager!!
        if (BookPlayer.isIBook(dto)) {
            rsDownload = manager.findBookI(
                dto.expire_code,
                dto.file_code,
                dto.file_type
            )
            openSeries = manager.findSeriesI(
                dto.expire_code,
                dto.file_code,
                dto.file_type
            )
            if (openSeries != null) {
                rsDownload = manager.getBook(openSeries!!.download_id)
            }
            if (rsDownload == null) return
        } else {
            rsDownload = manager.findBook(dto.book_num, dto.split_num, dto.file_type)
            if (rsDownload == null) {
                if (dto.series_num != null && dto.series_num!!.isNotEmpty()) {
                    openSeries = manager.findSeries(
                        dto.book_num,
                        dto.split_num,
                        dto.file_type
                    )
                    if (openSeries != null) {
                        rsDownload = manager.getBook(openSeries!!.download_id)
                    }
                }
                if (rsDownload == null) return
            } else {
                if (dto.series_num != null && dto.series_num!!.isNotEmpty()) {
                    openSeries = manager.findSeries(
                        dto.book_num,
                        dto.split_num,
                        dto.file_type
                    )
                }
            }
        }
        // openBook and openSeries are set before the already-downloaded check, so a stored file is
        // still opened on the OPEN_BOOK route.
        openBook = rsDownload

        // The series title is used when a series was found; otherwise the book's own title.
        val title =
            if (openSeries == null) rsDownload!!.title else openSeries!!.title
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        val download = SyncBookFileDownload()
        if (openSeries == null) {
            if (openBook!!.file_name != null &&
                openBook!!.download_time != null
            ) return
            download.doProcess(
                openBook!!,
                this@InitActivity,
                DownloadCallback(title)
            )
        } else {
            if (openSeries!!.file_name != null &&
                openSeries!!.download_time != null
            ) return
            download.doProcess(
                openBook!!,
                openSeries!!,
                this@InitActivity,
                DownloadCallback(title)
            )
        }

        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    /**
     * Unlike the book helpers, this always downloads, with no check for an existing file. The
     * title joins the book title and the split name with a space, so "Book" and "Part 3" give
     * "Book Part 3".
     */
    private fun downloadB2cSerial(
        dto: DownloadDTO?,
        serial: SerialSplitDTO?
    ) {
        val download = SyncBookFileDownload()
        openBook = dto
        openSerial = serial

        val title = openBook!!.title + " " + openSerial!!.name
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        download.doProcess(
            openBook!!,
            openSerial!!,
            this@InitActivity,
            DownloadCallback(title)
        )
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    /**
     * A user_num of "free" takes the no-login path, which stores nothing in the library. Otherwise
     * the books are stored and their covers fetched. The first book entry with view_yn "Y" becomes
     * viewDto. Each view_yn read up to the first "Y" entry sets `view`, which intentService checks
     * afterwards.
     */
    private fun webDown(cb: String) {
        val service = B2CDownService(cb)
        service.process()
        if ("free" == service.user_num) {
            noLoginWebDown(service)
            return
        }
        val manager = BookPlayer.getInstance().myLibraryManager!!
        // Both arrays come from the service's response. The stored books' covers are fetched
        // before the view scan below.
        val bookJSONs: JSONArray = service.bookJSONArray
        val seriallistJsonArray: JSONArray = service.serialJSONArray
        val book = manager.putMyLibraryBook(bookJSONs)
        if (book != null && book.isNotEmpty()) {
            val bookImgDownload = BookImgDownload(book)
            bookImgDownload.doProcess(BookImageDownloadReceive())
        }
        var view_book_num: String? = null
        var view_split_num: String? = null
        var view_file_type: String? = null
        var viewDto: DownloadDTO? = null

        for (i in 0 until bookJSONs.length()) {
            val jo = bookJSONs.getJSONObject(i)
            if (!jo.has("view_yn")) continue
            view = jo.getString("view_yn")
            if ("Y".equals(view, ignoreCase = true)) {
                view_book_num = jo.getString("book_num")
                view_split_num = jo.getString("split_num")
                view_file_type = jo.getString("file_type")
                viewDto = MyLibraryManager.makeDownloadBook(jo)
                break
            }
        }
        // putMyLibraryBook must return a list, because the `!!` here throws otherwise. The same
        // list is cleared and filled again with the books that own each stored serial, so their
        // covers are fetched next.
        book!!.clear()

        val serial = manager.putMyLibrarySerial(seriallistJsonArray)
        if (serial != null && serial.isNotEmpty()) {
            for (i in serial.indices) {
                val download_id = serial[i].download_id
                book.add(
                    BookPlayer.getInstance().myLibraryManager!!
                        .getBook(download_id)!!
                )
            }
        }
        if (book.isNotEmpty()) {
            val bookImgDownload = BookImgDownload(book)
            bookImgDownload.doProcess(BookImageDownloadReceive())
        }
        //보여줄 컨텐츠 체크
        for (i in 0 until seriallistJsonArray.length()) {
            if (viewDto != null) break
            val jo = seriallistJsonArray.getJSONObject(i)
            if (!jo.has("view_yn")) continue
            view = jo.getString("view_yn")
            if ("Y".equals(view, ignoreCase = true)) {
                view_book_num = jo.getString("serial_num")
                view_split_num = jo.getString("split_num")
                view_file_type = jo.getString("file_type")
                break
            }
        }
        // A book entry marked for viewing wins over a serial entry. If neither was marked, nothing
        // is downloaded and openBook keeps its earlier value.
        if (viewDto != null) {
            try {
                downloadB2cBook(viewDto)
            } catch (e: DeviceCountException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.message)
            }
        } else if (view_book_num != null) {
            try {
                // The stored book must exist. A missing one throws NullPointerException here,
                // which is rethrown as IOException.
                val dto: DownloadDTO = manager.findBook(view_book_num)!!
                val download_id = dto.id
                downloadB2cSerial(
                    dto, manager.findSerial(
                        download_id, view_split_num!!,
                        view_file_type!!
                    )
                )
            } catch (e: DeviceCountException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.message)
            }
        }
    }

    /**
     * Nothing is stored in the library. A serial entry marked "Y" replaces any book picked from
     * the book array. Every exception, DeviceCountException included, is rethrown as a plain
     * IOException, so this path reaches errorStop instead of the DEVICE_COUNT_EXCEPTION route.
     */
    private fun noLoginWebDown(downService: B2CDownService) {
        val bookJSON: JSONArray = downService.bookJSONArray
        val seriallistJSON: JSONArray = downService.serialJSONArray
        var serial: SerialSplitDTO? = null
        var book: DownloadDTO? = null

        for (i in 0 until bookJSON.length()) {
            val jo = bookJSON.getJSONObject(i)
            if (!jo.has("view_yn")) continue
            view = jo.getString("view_yn")
            if ("Y".equals(view, ignoreCase = true)) {
                book = MyLibraryManager.makeDownloadBook(jo)
                break
            }
        }
        for (i in 0 until seriallistJSON.length()) {
            val jo = seriallistJSON.getJSONObject(i)
            if (!jo.has("view_yn")) continue
            if ("Y".equals(jo.getString("view_yn"), ignoreCase = true)) {
                view = "Y"
                book = MyLibraryManager.makeDownloadSerial(jo)
                serial = MyLibraryManager.makeSerialSplit(jo)
                break
            }
        }
        try {
            if (serial != null) downloadB2cSerial(book, serial) else downloadNoLoginBook(book)
        } catch (e: Exception) {
            throw IOException(e.message)
        }
    }

    /**
     * A book with a series_num gets a SeriesDTO built from its own fields, and service_type is set
     * to 8 before the download. The already-downloaded check works the same way as in
     * downloadB2cBook.
     */
    private fun downloadNoLoginBook(dto: DownloadDTO?) {
        openBook = dto
        if (dto!!.series_num != null && dto.series_num!!.isNotEmpty()) {
            openSeries = SeriesDTO()
            MyLibraryManager.convertDownloadDTO2SeriesDTO(dto, openSeries!!)
            openBook!!.service_type = 8
        }

        val title: String? = openBook!!.title
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title
        }
        val download = SyncBookFileDownload()
        if (openSeries == null) {
            if (openBook!!.file_name != null &&
                openBook!!.download_time != null
            ) return
            download.doProcess(
                openBook!!,
                this@InitActivity,
                DownloadCallback(title)
            )
        } else {
            if (openSeries!!.file_name != null &&
                openSeries!!.download_time != null
            ) return
            download.doProcess(
                openBook!!,
                openSeries!!,
                this@InitActivity,
                DownloadCallback(title)
            )
        }
        postHandler.post {
            binding.initMessage.text =
                getString(R.string.download_bookfile_progress) + "\n" + title + " 완료"
        }
    }

    /**
     * Handles the lock screen's answer for request code 1. RESULT_OK goes straight to
     * BookShelfActivity and skips initialize, 1 closes the app, and 5 runs initialize. Any other
     * code leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) // 보안 설정
        {
            when (resultCode) {
                RESULT_OK -> {
                    val intent = Intent(this, BookShelfActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                1 -> {
                    this.finish()
                    return
                }
                5 -> {
                    initialize()
                }
                else -> {}
            }
        }
    }

    /**
     * Receives cover-download progress. Every view change is posted, and the title is read from
     * downloadTitle when the post runs. So a later notifyBegin can change the title shown by a
     * message that is already queued.
     */
    private inner class BookImageDownloadReceive : ProgressReceive {
        override fun notifyBegin(group: String) {
            downloadTitle = group

            postHandler.post {
                val title = downloadTitle
                binding.initMessage.text =
                    getString(R.string.download_bookimg_progress) + "\n" + title
            }
        }

        override fun notifyStart() {
        }

        override fun progress(big: Long, small: Long) {
            // Works out a whole-number percentage. For example, small 512 and big 2048 give 25.
            // With both at 0 the float result is NaN, which toInt turns into 0 without throwing.
            val percent = (100.0f * small / big).toInt()

            postHandler.post {
                val title = downloadTitle
                binding.initMessage.text =
                    getString(R.string.download_bookimg_progress) + "\n" +
                            title + "(" + percent + "%) 진행중"
            }
        }

        override fun notifyEnd() {
            postHandler.post {
                val title = downloadTitle
                binding.initMessage.text =
                    getString(R.string.download_bookimg_progress) + "\n" + title + " 완료"
            }
        }

        override fun notifyStop() {
        }

        /**
         * Shows an error note under the current title and returns true.
         */
        override fun raiseException(t: Throwable): Boolean {
            postHandler.post {
                val title = downloadTitle
                binding.initMessage.text =
                    getString(R.string.download_bookimg_progress) + "\n" + title + " 에러 발생"
            }
            return true
        }
    }

    /**
     * Progress reporter for book-file downloads. The title is fixed when the callback is built,
     * every call posts a percentage worked out as in BookImageDownloadReceive, and every call
     * returns true.
     */
    private inner class DownloadCallback(private val title: String?) : CallbackIndicator {
        override fun setIndicator(big: Long, small: Long): Boolean {
            val percent = (100.0f * small / big).toInt()

            postHandler.post {
                binding.initMessage.text =
                    getString(R.string.download_bookfile_progress) + "\n" +
                            title + "(" + percent + "%) 진행중"
            }
            return true
        }
    }

    /**
     * An expire date is saved only when it is non-empty. The series and serial overloads below
     * also update the nearest expire date of the first book under the same download_id.
     */
    override fun onReceivedDownloadInfo(dto: DownloadDTO) {
        if (dto.expire_date != null && dto.expire_date!!.isNotEmpty()) {
            val manager = myLibraryManager
            manager.updateExpireDate(dto)
        }
    }

    override fun onReceivedDownloadInfo(seriesDTO: SeriesDTO) {
        if (seriesDTO.expire_date != null && seriesDTO.expire_date!!.isNotEmpty()) {
            val manager = myLibraryManager
            manager.updateExpireDate(seriesDTO)
            manager.updateSeriesFirstBookExpireDateToNearest(seriesDTO.download_id)
        }
    }

    override fun onReceivedDownloadInfo(seDTO: SerialSplitDTO) {
        if (seDTO.expire_date != null && seDTO.expire_date!!.isNotEmpty()) {
            val manager = myLibraryManager
            manager.updateExpireDate(seDTO)
            manager.updateSerialFirstBookExpireDateToNearest(seDTO.download_id)
        }
    }
}
