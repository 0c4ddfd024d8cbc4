/*
 * Owns the app-wide reader state. That state is the open EPUB document, the PDF, audio and TTS
 * players, preferences, environment, library manager and management job server, plus a companion
 * of constants and static helpers. onCreate stores the instance and builds the collaborators; the
 * instance getter rebuilds any that closeApplication cleared, so callers reach them through
 * instance. Reading positions flow from the open document or player through saveLastRead, which
 * writes a read-info row, may queue an upload job, and stamps last-read time and progress on the
 * book, serial or series. Methods that open, close, delete or save the current book lock on the
 * application object, as do the audioPlayer accessors.
 */
package com.melveto.bookplayer

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.widget.Toast
import android.view.Surface
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.melveto.audio.AudioPlayer
import com.melveto.epubreader.EpubDocument
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.hyoyeon.job.UrlGet
import com.melveto.hyoyeon.manage.ManagementDTO
import com.melveto.hyoyeon.manage.ManagementServer
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.sunny.Content
import com.melveto.tts.TTSPlayer
import com.melveto.ui.Epub30ViewerActivity
import com.kakao.sdk.common.KakaoSdk

import java.io.File
import java.net.URLEncoder
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt
import kotlin.math.roundToLong

class BookPlayer : Application() {
    /**
     * Each JvmName renames the generated JVM getter so it does not clash with the explicit getX()
     * functions declared below, which keep the Java-style call form available.
     */
    @get:JvmName("epub30ViewerActivityProp")
    var epub30ViewerActivity: Epub30ViewerActivity? = null
    @get:JvmName("preferenceProp")
    var preference: Preference? = null
    @get:JvmName("appEnvironmentProp")
    var appEnvironment: AppEnvironment? = null
    @get:JvmName("myLibraryManagerProp")
    var myLibraryManager : MyLibraryManager? = null
    var management : ManagementServer? = null
    var epubDocument: EpubDocument? = null
    @get:Synchronized
    @set:Synchronized
    var audioPlayer: AudioPlayer? = null
    @get:JvmName("pdfPlayerProp")
    var pdfPlayer: PdfPlayer? = null
    var ttsPlayer: TTSPlayer? = null
    /**
     * Only the setter is renamed, because setGooglePlayServiceAvailable below would otherwise
     * collide with the generated setter; the getter keeps its default name.
     */
    @set:JvmName("setGooglePlayServiceAvailableProp")
    var isGooglePlayServiceAvailable = false

    // Accessor forms some callers use for the properties above.
    fun getEpub30ViewerActivity() = epub30ViewerActivity
    fun getPreference() = preference
    fun getAppEnvironment() = appEnvironment
    fun getMyLibraryManager() = myLibraryManager
    fun getPdfPlayer() = pdfPlayer
    fun setGooglePlayServiceAvailable(available: Boolean) { isGooglePlayServiceAvailable = available }

    companion object {
        /**
         * Request codes for activities started for a result; the permission and result groups
         * below reuse the same small integers, so a code is only meaningful within its own group.
         */
        const val ACTIVITY_REQUEST = 1
        const val ACTIVITY_REQUEST_INIT_PASS_ACTION = 2
        const val ACTIVITY_REQUEST_UPDATE_PASS_ACTION = 3
        const val ACTIVITY_REQUEST_RELEASE_PASS_ACTION = 4
        const val ACTIVITY_REQUEST_IMAGE_UPLOAD_ACTION = 5
        const val ACTIVITY_REQUEST_NOTIFICATION_SETTING = 6
        const val ACTIVITY_REQUEST_APP_SETTING = 7

        const val PERMISSION_REQUEST_STORAGE = 0
        const val PERMISSION_REQUEST_PHONE_STATE = 1
        const val PERMISSION_REQUEST_CAMERA = 2
        /**
         * Mutable flag shared through the companion; nothing in this class reads or writes it.
         */
        var askReadPhoneStatePermission = false

        const val RESULT_CLOSE_APP = 1
        const val RESULT_MELVETO_HELP = 2
        const val RESULT_FREE_SAMPLE_DOWNLOAD = 3
        const val RESULT_LOCK_BOOKSHELF = 4
        const val RESULT_LOCK_PASS_SUCCESS = 5
        const val RESULT_LOCK_PASS_FAIL = 6
        const val RESULT_LOCK_PASS_RELEASE_SUCCESS = 7
        const val RESULT_WELCOME_PAGE = 8
        const val RESULT_FREE_SAMPLE_ALREADY_DOWNLOAD = 9
        const val RESULT_KAKAOLOGIN = 10
        const val RESULT_APP_SETTING = 11
        const val RESULT_THEME_CHANGED = 12
        const val RESULT_ADD_INFO_CHANGED = 13
        const val RESULT_QRCODE_SCAN = 14
        const val RESULT_NUMBER_CODE_INPUT = 15
        const val RESULT_BOOKLIVE_CODE = 16

        const val LONG_CLICK_BOOK = 1
        const val LONG_CLICK_SERIAL = 2
        const val LONG_CLICK_SERIES = 3
        const val LONG_CLICK_SERIES_ONE = 4
        const val LONG_CLICK_SERIAL_LIST = 5
        const val LONG_CLICK_SERIES_LIST = 6

        const val BOOK_UNLOCK_CANCEL = 1
        const val BOOK_UNLOCK_TO_BOOK = 2
        const val BOOK_UNLOCK_TO_SERIES = 3
        const val BOOK_UNLOCK_TO_SERIAL = 4
        const val BOOK_UNLOCK_TO_INFO = 5

        /**
         * Values for viewerAddInfoLeft and viewerAddInfoRight; hasAddInfo treats ADD_INFO_NONE on
         * both sides as no info bar.
         */
        const val ADD_INFO_CHAPTER = 1
        const val ADD_INFO_PAGE = 2
        const val ADD_INFO_TIME = 3
        const val ADD_INFO_NONE = 4

        const val AUDIO_NOTIFICATION_PLAY = "AUDIO_NOTIFICATION_PLAY"
        const val AUDIO_NOTIFICATION_BACKWARD = "AUDIO_NOTIFICATION_BACKWARD"
        const val AUDIO_NOTIFICATION_FORWARD = "AUDIO_NOTIFICATION_FORWARD"
        const val LOAD_CONTENT = "LOAD_CONTENT"
        const val TTS_NOTIFICATION_PLAY = "TTS_NOTIFICATION_PLAY"
        const val TTS_STATE_CHANGED = "TTS_STATE_CHANGED"

        const val TAB_BAR_NONE = 1
        const val TAB_BAR_BOOKSHELF = 2
        const val TAB_BAR_LIBRARY = 3
        const val TAB_BAR_FREE_GIFT = 4

        const val IS_B2B = true
        const val IS_B2C = false
        const val DEVELOPER = "booklive"
        const val HAS_PURCHASE = true
        /**
         * An array, so it cannot be const; checkValueInArray does the membership test on such a
         * list.
         */
        val LIBRARYS_HAS_ADDITIONAL_DOWNLOAD = arrayOf("blv00007","blv00008")
        const val HAS_STORE = true
        const val HAS_RADAEE_PDF = false

        const val SHARE_IMAGE_RATIO_SQUARE = 1
        const val SHARE_IMAGE_RATIO_RECTANGLE = 2

        const val SHARE_IMAGE_FONT_BASIC = 1
        const val SHARE_IMAGE_FONT_NANUMGOTHIC = 2
        const val SHARE_IMAGE_FONT_NANUMMYUNGJO = 3
        const val SHARE_IMAGE_FONT_KOPUBDOTUM = 4

        const val SHARE_IMAGE_FONT_COLOR_WHITE = 1
        const val SHARE_IMAGE_FONT_COLOR_BLACK = 2

        const val SHARE_IMAGE_ALIGN_JUSTIFY = 1
        const val SHARE_IMAGE_ALIGN_LEFT = 2
        const val SHARE_IMAGE_ALIGN_CENTER = 3
        const val SHARE_IMAGE_ALIGN_RIGHT = 4

        const val SHARE_IMAGE_FONT_SIZE_SMALL = 1
        const val SHARE_IMAGE_FONT_SIZE_MEDIUM = 2
        const val SHARE_IMAGE_FONT_SIZE_BIG = 3

        const val TAG = "BookLive"
        const val VERSION = "3.0.31"
        const val VERSION_INT = 30031

        @JvmField
        var GMT_DF = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)
        @JvmField
        var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN)
        @JvmField
        var newDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREAN)

        const val NUNUM_GOTHIC = "NanumGothic"
        const val NANUM_MYEONGJO = "NanumMyeongjo"

        const val KOPUB_DOTUM_MEDIUM = "KoPubDotumMedium"

        @JvmField
        var ttsStartTime:Long = 0

        init {
            GMT_DF.timeZone = TimeZone.getTimeZone("GMT")
        }


        /**
         * Set in onCreate to 8% of the real screen width; while still 0 the margin-increase
         * getters fall back to fixed steps.
         */
        @JvmField
        var MAX_MARGIN_WIDTH = 0f
        /**
         * Set in onCreate to 16% of the real screen width (the x size); makeViewRect refreshes
         * only the width maximum, not this one.
         */
        @JvmField
        var MAX_MARGIN_HEIGHT = 0f
        /**
         * Real display size in pixels, assigned in onCreate and again on each makeViewRect call;
         * reading it before onCreate throws because it is lateinit.
         */
        lateinit var SCREEN_SIZE: Point

        @JvmField
        var SCREEN_ORIENTATION = 0

        /**
         * Assigned first in onCreate; any helper touching INSTANCE before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var INSTANCE: BookPlayer

        @JvmStatic
        fun getInstance(): BookPlayer = instance

        @get:JvmName("instanceProp")
        val instance: BookPlayer
            get() {
                if (INSTANCE.appEnvironment == null) {
                    INSTANCE.appEnvironment = AppEnvironment(INSTANCE)
                }

                if (INSTANCE.myLibraryManager == null) {
                    INSTANCE.myLibraryManager = MyLibraryManager(INSTANCE)
                }

                if (INSTANCE.preference == null) {
                    INSTANCE.preference = Preference(INSTANCE)
                }

                if (INSTANCE.management == null) {
                    INSTANCE.management = ManagementServer(INSTANCE, INSTANCE.preference)
                }

                return INSTANCE
            }

        /**
         * Drops the collaborators so the next instance access recreates them; management must be
         * non-null here, and it is stopped before being cleared.
         */
        fun closeApplication() {
            INSTANCE.appEnvironment = null
            INSTANCE.myLibraryManager = null
            INSTANCE.preference = null

            INSTANCE.management!!.stopManagement()
            INSTANCE.management = null
        }

        @JvmStatic
        val leftRightMarginIncrease: Int get() {
            if(MAX_MARGIN_WIDTH == 0f) {
                return if (isTablet) {
                    10
                } else {
                    5
                }
            } else {
                return (MAX_MARGIN_WIDTH / 8).toInt()
            }
        }

        @JvmStatic
        val topBottomMarginIncrease: Int get() {
            if(MAX_MARGIN_HEIGHT == 0f) {
                return if (isTablet) {
                    10
                } else {
                    5
                }
            } else {
                return (MAX_MARGIN_HEIGHT / 8).toInt()
            }
        }

        /**
         * SDK checks used to gate platform APIs; hasAndroid12 is private because only
         * getPendingIntentFlag uses it.
         */
        fun hasNougat(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        }

        fun hasOreo(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }

        fun hasPie(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }

        fun hasAndroid10(): Boolean {
            return Build.VERSION.SDK_INT >= 29
        }

        private fun hasAndroid12(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        }

        fun hasAndroid13(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        }

        fun hasAndroid15(): Boolean {
            return Build.VERSION.SDK_INT >= 35
        }

        @get:JvmName("isTabletProp")
        final val isTablet: Boolean
            get() = INSTANCE.resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

        fun isTablet(): Boolean = isTablet

        fun hasDisplayCutout(): Boolean {
            // True only on Android 9 or later and only after calcDisplayCutoutBound has found a
            // cutout.
            return hasPie() && HAS_DISPLAY_CUTOUT
        }

        /**
         * Set by calcDisplayCutoutBound and never reset to false here, so once a cutout is seen it
         * stays reported.
         */
        @JvmField
        var HAS_DISPLAY_CUTOUT = false

        /**
         * Cutout safe insets in pixels, copied by calcDisplayCutoutBound and used by makeViewRect
         * to keep the page clear of the cutout.
         */
        @JvmField
        var SAFE_INSET_LEFT = 0
        @JvmField
        var SAFE_INSET_TOP = 0
        @JvmField
        var SAFE_INSET_RIGHT = 0
        @JvmField
        var SAFE_INSET_BOTTOM = 0

        /**
         * Display density from the application resources, e.g. 3.0 where 1 dp is 3 pixels.
         */
        val density: Float
            get() = INSTANCE.resources.displayMetrics.density

        /**
         * Must run once the activity window is attached: rootWindowInsets is null before that and
         * nothing changes. Without a cutout the flag and insets keep their previous values.
         */
        fun calcDisplayCutoutBound(ctx: AppCompatActivity) {
            val decorView = ctx.window.decorView
            val windowInsets = decorView.rootWindowInsets
            windowInsets?.let {
                val displayCutout = windowInsets.displayCutout
                displayCutout?.let {
                    HAS_DISPLAY_CUTOUT = true
                    SAFE_INSET_LEFT = displayCutout.safeInsetLeft
                    SAFE_INSET_TOP = displayCutout.safeInsetTop
                    SAFE_INSET_RIGHT = displayCutout.safeInsetRight
                    SAFE_INSET_BOTTOM = displayCutout.safeInsetBottom
                }
            }
        }

        fun hasAddInfo(): Boolean {
            // True when either side of the viewer's extra-info bar shows something; with both set
            // to ADD_INFO_NONE, makeViewRect reserves no strip for it.
            val preference = instance.preference
            return preference!!.viewerAddInfoLeft != ADD_INFO_NONE || preference.viewerAddInfoRight != ADD_INFO_NONE
        }

        fun getSystemRotate(ctx: Context): Boolean {
            // A missing setting counts as 0, so the result is true only when system auto-rotate is
            // explicitly on.
            val rotateSetting: Int = Settings.System.getInt(ctx.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)

            return rotateSetting == 1
        }

        fun getOrientation(ctx: AppCompatActivity): Int {
            // Decides by the current display size alone: wider than tall is landscape, and a
            // square size falls to portrait.
            val display = ctx.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)

            val width:Int = size.x
            val height:Int = size.y

            return if(width > height) {
                Configuration.ORIENTATION_LANDSCAPE
            } else {
                Configuration.ORIENTATION_PORTRAIT
            }

        }

         /**
          * Locks to fixedOrientation only when the viewer disallows rotation and system
          * auto-rotate is on; otherwise the request is unspecified. The current rotation picks
          * normal or reversed, e.g. portrait at 180 degrees requests reverse portrait, landscape
          * at 270 requests reverse landscape. A fixedOrientation that is neither value sends no
          * request, and an IllegalStateException from the request is ignored.
          */
         fun initOrientation(ctx: AppCompatActivity, isRotate: Boolean, fixedOrientation: Int) {
            try {
                if (isRotate == false && getSystemRotate(ctx)) {
                    val rotation:Int = ctx.windowManager.defaultDisplay.rotation
                    if (fixedOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                        } else {
                            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        }
                    } else if (fixedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        } else {
                            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                        }
                    }
                } else {
                    ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                }
            }catch (e: IllegalStateException) {}

        }

        /**
         * SDK level as text, e.g. "33"; the empty-string concatenation does not change the value.
         */
        val osVersion: String
            get() = Build.VERSION.SDK_INT.toString() + ""

        @Throws(SQLException::class)
        private fun saveLastRead(myLibraryManager: MyLibraryManager, epubDocument: EpubDocument, href: String?, book: DownloadDTO?, serial: SerialSplitDTO?, series: SeriesDTO?) {
            val book_num = epubDocument.bookNum
            val split_num = epubDocument.splitNum
            val file_type = epubDocument.fileType
            var dto: ReadInfoDTO? =
                myLibraryManager.getLastReadInfo(book_num, split_num, file_type)
            val now = dateString(Date())

            if(dto == null) {
                dto = ReadInfoDTO()
                dto.book_num = book_num
                dto.split_num = split_num
                dto.file_type = file_type
                dto.content = href
                dto.mark_position = epubDocument.objectIndex
                dto.mark_time = now
                dto.uploaded = false
                dto.deleted = false
                myLibraryManager.insertLastReadInfo(dto)
            } else {
                dto.content = href
                dto.mark_position = epubDocument.objectIndex
                dto.mark_time = now
                dto.uploaded = false
                dto.deleted = false
                myLibraryManager.updateLastRead(dto)
            }
            uploadReadInfo(book, dto!!.id)

            var read_progress = findBookmarkProgress(epubDocument)

            saveCurrentBookLastReadTime(myLibraryManager, book, serial, series, now, read_progress)
        }

        @Throws(SQLException::class)
        private fun saveLastRead(myLibraryManager: MyLibraryManager, pdfPlayer: PdfPlayer, book: DownloadDTO?, serial: SerialSplitDTO?, series: SeriesDTO?){
            val book_num = pdfPlayer.book_num
            val split_num = pdfPlayer.split_num
            val file_type = pdfPlayer.file_type
            var dto: ReadInfoDTO? = myLibraryManager.getLastReadInfo(book_num, split_num, file_type)
            val now = dateString(Date())

            if(dto == null) {
                dto = ReadInfoDTO()
                dto.book_num = book_num
                dto.split_num = split_num
                dto.file_type = file_type
                dto.content = ""
                dto.mark_position = pdfPlayer.pageNum.toLong()
                dto.mark_time = now
                dto.uploaded = false
                dto.deleted = false
                myLibraryManager.insertLastReadInfo(dto)
            } else {
                dto.content = ""
                dto.mark_position = pdfPlayer.pageNum.toLong()
                dto.mark_time = now
                dto.uploaded = false
                dto.deleted = false
                myLibraryManager.updateLastRead(dto)
            }

            uploadReadInfo(book, dto!!.id)

            var read_progress = findBookmarkProgress(pdfPlayer)

            saveCurrentBookLastReadTime(myLibraryManager, book, serial, series, now, read_progress)
        }


        @Throws(SQLException::class)
        private fun saveLastRead(myLibraryManager: MyLibraryManager, audioPlayer: AudioPlayer, content: Content, book: DownloadDTO?, serial: SerialSplitDTO?, series: SeriesDTO?) {
            val book_num = audioPlayer.bookNum
            val split_num = audioPlayer.splitNum
            val file_type = audioPlayer.fileType
            var dto: ReadInfoDTO? =
                myLibraryManager.getLastReadInfo(book_num, split_num, file_type)
            val now = dateString(Date())

            if(dto == null) {
                dto = ReadInfoDTO()
                dto!!.book_num = book_num
                dto!!.split_num = split_num
                dto!!.file_type = file_type
                dto!!.content = content.name
                dto!!.mark_position = audioPlayer.currPos
                dto!!.mark_time = now
                myLibraryManager.insertLastReadInfo(dto!!)
            } else {
                dto!!.content = content.name
                dto!!.mark_position = audioPlayer.currPos
                dto!!.mark_time = now
                myLibraryManager.updateLastRead(dto!!)
            }

            var read_progress = findBookmarkProgress(audioPlayer)

            saveCurrentBookLastReadTime(myLibraryManager, book, serial, series, now, read_progress)
        }

        /**
         * Queues a management job, due now, carrying the read-info id as job_id and the book id as
         * sub_id. Nothing is queued for a null book, a book whose book_num is null or empty, or
         * service types 3, 4 and 5.
         */
        fun uploadReadInfo(book: DownloadDTO?, readInfo_id: Long) {
            book?.let {
                if(isIBook(book) == false) {
                    if(book.service_type == 3 || book.service_type == 4 || book.service_type == 5) {} else {
                        val udto = ManagementDTO()
                        val now = dateString(Date())
                        udto.insert_time = now
                        udto.will_be_time = now

                        udto.schedule_mode = 0
                        udto.system = 1
                        udto.job_id = readInfo_id
                        udto.sub_id = book.id
                        udto.background = false
                        udto.cancel_all_job = false
                        udto.wait_finished = true

                        // Read through instance, which recreates the server if closeApplication
                        // had cleared it.
                        val management = instance.management
                        management!!.addManageJob(udto)
                    }
                }
            }
        }

        private fun findBookmarkProgress(epubDocument: EpubDocument): String {
            // Percent rounded to a whole number and rendered as float text, e.g. totalPageNum 49
            // with totalPageCount 200 gives (50 / 200) * 100 = "25.0".
            return (((epubDocument.totalPageNum + 1).toFloat() / epubDocument.totalPageCount).times(100)).roundToInt().toFloat().toString() + ""
        }

        private fun findBookmarkProgress(pdfPlayer: PdfPlayer): String {
            // One is added to pageNum, so pageNum 9 of pageCount 40 gives 10 / 40 * 100 = "25.0".
            return (((pdfPlayer.pageNum + 1).toFloat() / pdfPlayer.pageCount).times(100)).roundToInt().toFloat().toString() + ""
        }

        private fun findBookmarkProgress(audioPlayer: AudioPlayer): String {
            // Position over duration with nothing added, e.g. 30000 of 120000 gives "25.0"; both
            // must be in the same unit.
            return (((audioPlayer.currPos).toFloat() / audioPlayer.duration).times(100)).roundToInt().toFloat().toString() + ""
        }

        private fun saveCurrentBookLastReadTime(
            myLibraryManager: MyLibraryManager,
            book: DownloadDTO?,
            serial: SerialSplitDTO?,
            series: SeriesDTO?,
            time: String,
            read_progress: String) {
            // Nothing is written for a null book, and the book's last_read_time is always set. A
            // serial takes precedence over a series; whichever is present gets the progress, while
            // the book's read_progress field is left as it was. Only when both are null does the
            // book store the progress itself.
            book?.let {
                book.last_read_time = time

                if(serial != null) {
                    serial.last_read_time = time
                    serial.read_progress = read_progress
                    myLibraryManager.updateSerialLastReadTimeAndReadProgress(serial)
                    myLibraryManager.updateDownloadLastReadTimeAndReadProgress(book)
                } else if(series != null){
                    series.last_read_time = time
                    series.read_progress = read_progress
                    myLibraryManager.updateSeriesLastReadTimeAndReadProgress(series)
                    myLibraryManager.updateDownloadLastReadTimeAndReadProgress(book)
                } else {
                    book.last_read_time = time
                    book.read_progress = read_progress
                    myLibraryManager.updateDownloadLastReadTimeAndReadProgress(book)
                }
            }
        }

        /**
         * A record with a null or empty book_num counts as this kind of book; uploadReadInfo skips
         * those.
         */
        fun isIBook(dto: DownloadDTO): Boolean {
            return dto.book_num.isNullOrEmpty()
        }

        fun isIBook(series: SeriesDTO): Boolean {
            return series.book_num.isNullOrEmpty()
        }

        fun isIBook(readInfoDTO: ReadInfoDTO): Boolean {
            return readInfoDTO.book_num.isNullOrEmpty()
        }

        fun getPendingIntentFlag(flag: Int, mutable: Boolean): Int {
            // Android 12 and later require each PendingIntent to declare mutability, so one of the
            // two flags is added, e.g. FLAG_UPDATE_CURRENT with mutable false becomes
            // FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE; older levels get the flag unchanged.
            return if(hasAndroid12()) {
                flag or if(mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
            } else {
                flag
            }
        }

        /**
         * Looks for expire_code/file_code.jpg under the cover folder and falls back to the .gif
         * path without checking that it exists, so a caller can still receive a missing file.
         */
        fun getCoverImageFileI(expire_code: String, file_code: String): File {
            val currentPath = instance.appEnvironment!!.defaultBookImgPathI
            val cover = File(currentPath + "/" + expire_code + "/" + file_code + ".jpg")

            if(cover.exists()) {
                return cover
            } else {
                return File(instance.appEnvironment!!.defaultBookImgPathI + "/" + expire_code + "/" + file_code + ".gif")
            }
        }

        /**
         * Produces the text stored as mark_time and last_read_time, in the device time zone.
         */
        fun dateString(date: Date): String {
            return dateFormat.format(date)
        }

        @Throws(ParseException::class)
        fun parseDate(date: String?): Date {
            // A null argument throws at the !!, and text not matching the pattern throws
            // ParseException.
            return dateFormat.parse(date!!)
        }

        @Throws(ParseException::class)
        fun compareDateTime(dateTime1: String?, dateTime2: String?):Int {
            if(dateTime1.isNullOrEmpty() && dateTime2.isNullOrEmpty()) {
                return 0
            }
            var date1 = if(dateTime1.isNullOrEmpty()) Date(99999999999999) else dateFormat.parse(dateTime1)
            var date2 = if(dateTime2.isNullOrEmpty()) Date(99999999999999) else dateFormat.parse(dateTime2)

            return date2.compareTo(date1)
        }

        fun registerMelvetoMemberDeviceInfo(){
            // Sends the device and member registration as one fire-and-forget GET on a new thread;
            // the response is not used, and any exception, including a null preference or device
            // key at the !!, is only printed. Hyphens are removed from the device key and the
            // model name is URL-encoded.
            class MelvetoMemberService() : UrlGet() {
                fun register() {
                    Thread(Runnable {
                        try {
                            val preference = instance.preference
                            var url = "https://www.ebookstore.example/xml/device_member_input.asp"
                            url = MelvetoURLUtil.appendParameter(url, "device_key", preference!!.device_key!!.replace("-", ""))
                            url = MelvetoURLUtil.appendParameter(url, "device_name", URLEncoder.encode(Build.MODEL, "utf-8"))
                            url = MelvetoURLUtil.appendParameter(url, "member_num", preference.memberNum)
                            get(url)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                }
            }

            MelvetoMemberService().register()
        }

        fun sendTTSPlayTime(book_num: String?, split_num: String?, file_type: String?) {
            // Reports TTS play time since ttsStartTime, measured when the background thread runs.
            // Nothing is sent unless a start time is set and over 1000 ms have passed; seconds are
            // truncated, e.g. 65432 ms gives 65. ttsStartTime is reset only after get returns, so
            // later calls do not report the same session again; if anything before it throws, the
            // start time is kept.
            class TimeCollector() : UrlGet() {
                fun sendInfo(){
                    Thread(Runnable {
                        try {
                            var timeDiff = System.currentTimeMillis() - ttsStartTime
                            if(ttsStartTime != 0L && timeDiff > 1000) {
                                var timeSec = (timeDiff/1000).toDouble().roundToLong()
                                var preference = BookPlayer.instance.preference

                                var url = "https://www.ebookstore.example/xml/app_tts_input.asp"
                                url = MelvetoURLUtil.appendParameter(url, "book_num", book_num)
                                url = MelvetoURLUtil.appendParameter(url, "split_num", split_num)
                                url = MelvetoURLUtil.appendParameter(url, "file_type", file_type)
                                url = MelvetoURLUtil.appendParameter(url, "device_key", preference!!.device_key)
                                url = MelvetoURLUtil.appendParameter(url, "play_time", timeSec.toString() + "")
                                url = MelvetoURLUtil.appendParameter(url, "speaker", preference.ttsSpk.toString() + "")
                                get(url)

                                ttsStartTime = 0
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                }
            }

            TimeCollector().sendInfo()

        }

        fun sendViewHistory(book: DownloadDTO?, serial: SerialSplitDTO?) {
            // With a serial, the book's book_num is sent as serial_num together with the serial's
            // split_num; otherwise series_num and book_num identify the book. Both send user_num
            // as member_num, and a null book ends in the catch with nothing sent.
            class ViewCollector() : UrlGet() {
                fun sendInfo(){
                    Thread(Runnable {
                        try {
                            var url = ""
                            if(serial != null) {
                                url = "https://www.ebookstore.example/xml/view_history_input.asp"
                                url = MelvetoURLUtil.appendParameter(url, "member_num", book!!.user_num)
                                url = MelvetoURLUtil.appendParameter(url, "serial_num", book.book_num)
                                url = MelvetoURLUtil.appendParameter(url, "split_num", serial.split_num)
                            } else {
                                url = "https://www.ebookstore.example/xml/view_history_input.asp"
                                url = MelvetoURLUtil.appendParameter(url, "member_num", book!!.user_num)
                                url = MelvetoURLUtil.appendParameter(url, "series_num", book.series_num)
                                url = MelvetoURLUtil.appendParameter(url, "book_num", book.book_num)
                            }

                            get(url)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                }
            }

            ViewCollector().sendInfo()
        }

        /**
         * One shared reference, so each new toast cancels the previous one instead of queuing
         * behind it.
         */
        private var toast: Toast? = null

        fun showToast(context: Context, message: String?, term: Int) {
            cancelToast()
            toast = Toast.makeText(context, message, term)
            toast?.show()
        }

        fun cancelToast() {
            toast?.cancel()
        }

        /**
         * Pads the image to a square by growing the shorter side and centering the original, e.g.
         * 200x300 becomes 300x300 with the image drawn at x 50; the added border is left undrawn.
         * A square input is copied onto a same-size bitmap.
         */
        fun resizeCoverImg(bitmap: Bitmap): Bitmap {
            var sWidth = 0
            var sHeight = 0

            if(bitmap.width==bitmap.height) {
                //이미 정사각형이기 때문에 리사이징할 필요없음
            } else if(bitmap.width > bitmap.height) {
                //높이 늘리기
                sHeight = bitmap.width - bitmap.height
            } else {
                //폭 늘리기
                sWidth = bitmap.height - bitmap.width
            }

            val result = Bitmap.createBitmap(bitmap.width + sWidth, bitmap.height + sHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // Integer halving puts an odd extra pixel on the right or bottom, e.g. a 101-pixel gap
            // draws the image at 50.
            canvas.drawBitmap(bitmap, (sWidth / 2).toFloat(), (sHeight / 2).toFloat(), Paint(Paint.FILTER_BITMAP_FLAG))

            return result
        }

        /**
         * curr 1 always gives 0. A value strictly between 0 and 1 becomes 1 (3 of 500 = 0.6), and
         * one strictly between 99 and 100 becomes 99 (497 of 500 = 99.4). Anything else is capped
         * at 100 and rounded, so a positive curr with total 0 gives 100.
         */
        fun amendBookPercentage(curr: Int, total: Int): Float {
            var per = curr.toFloat() / total * 100f
            if(curr == 1) {
                return 0f
            }
            if(per > 0f && per < 1f) {
                return 1f
            }
            if(per > 99f && per < 100f) {
                return 99f
            }

            return per.coerceAtMost(100f).roundToInt().toFloat()
        }

        /**
         * Builds an #AARRGGBB color where percentage is transparency: alpha is 255 minus
         * percentage times 2.55, truncated, written as two hex digits. E.g. 75 with "#112233"
         * gives 63 and "#3f112233"; 0 is opaque ff and 100 is 00. colorCode must be six hex
         * digits, with or without #.
         */
        fun setColorAlpha(percentage:Int, colorCode: String): Int {
            var a = 255.0 - (percentage / 100.0) * 255.0

            var sb = StringBuilder(colorCode.replace("#", ""))
            if(Integer.toHexString(a.toInt()).length==1) {
                sb.insert(0, "#0" + Integer.toHexString(a.toInt()))
            } else {
                sb.insert(0, "#" + Integer.toHexString(a.toInt()))
            }

            return Color.parseColor(sb.toString())
        }

        /**
         * Inverse of integerToStringSetSplit. A leading digit parses the whole string as decimal,
         * e.g. "07" is 7; a leading letter a to z maps to 10 to 35 and becomes the tens with the
         * second character as units, e.g. "a3" gives 10 * 10 + 3 = 103. Any other first character
         * returns -1, and an empty string throws on the index.
         */
        fun stringToIntegerSetSplit(splitNum: String):Int {
            var asc = Character.toLowerCase(splitNum[0]).toInt()

            if(asc in 48..57) {
                return splitNum.toInt()
            } else if(asc in 97..122){
                asc -= (97-10)
                return asc * 10 + Character.getNumericValue(splitNum[1])
            } else {
                return -1
            }
        }

        /**
         * Under 100 gives two zero-padded digits, e.g. 7 is "07"; from 100 up the tens become a
         * letter and the units a digit, e.g. 103 gives 10 + 87 = 97, the letter a, so "a3". Above
         * 359 the tens map past z, which stringToIntegerSetSplit returns as -1.
         */
        fun integerToStringSetSplit(splitNum: Int): String {
            if(splitNum < 100) {
                return String.format("%02d", splitNum)
            } else {
                return (splitNum/10 + (97-10)).toChar().toString() + (splitNum%10).toString()
            }
        }

        /**
         * True when service_type is neither 3 nor 11 and file_type is "9" or "F"; the SeriesDTO
         * overload applies the same test.
         */
        fun isB2CKpcBook(dto: DownloadDTO): Boolean {
            return dto.service_type != 3 && dto.service_type != 11 && (dto.file_type == "9" || dto.file_type == "F")
        }
        fun isB2CKpcBook(seriesDTO: SeriesDTO): Boolean {
            return seriesDTO.service_type != 3 && seriesDTO.service_type != 11 && (seriesDTO.file_type == "9" || seriesDTO.file_type == "F")
        }

        /**
         * Linear scan using equals, so a null value never matches and an empty array returns
         * false.
         */
        fun checkValueInArray(id: Array<String>, value: String?):Boolean {
            for(i in id) {
                if(i.equals(value)) {
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so the instance getter and companion helpers work for the
        // collaborators created below.
        INSTANCE = this

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        SCREEN_SIZE = Point()
        // getRealSize gives the full display size without subtracting system bars, so both margin
        // maxima come from the physical width.
        windowManager.defaultDisplay.getRealSize(SCREEN_SIZE)
        MAX_MARGIN_WIDTH = (SCREEN_SIZE.x * 0.08).toFloat()
        MAX_MARGIN_HEIGHT = (SCREEN_SIZE.x * 0.16).toFloat()

        // Same order as the instance getter: ManagementServer takes the preference, so it must
        // come after it.
        appEnvironment = AppEnvironment(this)
        myLibraryManager = MyLibraryManager(this)
        preference = Preference(this)
        management = ManagementServer(this, preference)

        val key = getString(R.string.kakao_app_key)
        // Kakao SDK 초기화
        KakaoSdk.init(this, key)

        SSLCertificateUtil.registerSSLCertificate(this);
    }


    @Synchronized
    fun closeOpenedBook() {
        if(pdfPlayer != null) {
            pdfPlayer!!.close()
            pdfPlayer = null
        }

        if(epubDocument != null) {
            epubDocument!!.close()
            epubDocument = null
        }
    }

    /**
     * Closes the open book only when the EPUB's data path equals the download's file name, and
     * closeOpenedBook then also closes any open PDF; the library row is deleted by id either way.
     */
    @Synchronized
    fun deleteBook(book: DownloadDTO) {
        if(epubDocument != null) {
            if(epubDocument!!.getDataPath().equals(book.file_name)) {
                closeOpenedBook()
            }
        }
        myLibraryManager!!.deleteBook(book.id)
    }

    /**
     * Same rule as deleteBook, matched against the serial's file name.
     */
    @Synchronized
    fun deleteSerial(serial: SerialSplitDTO) {
        if(epubDocument != null) {
            if(epubDocument!!.getDataPath().equals(serial.file_name)) {
                closeOpenedBook()
            }
        }
        myLibraryManager!!.deleteSerial(serial.id)
    }

    /**
     * Same rule as deleteBook, matched against the series' file name.
     */
    @Synchronized
    fun deleteSeries(series: SeriesDTO) {
        if(epubDocument != null) {
            if(epubDocument!!.getDataPath().equals(series.file_name)) {
                closeOpenedBook()
            }
        }
        myLibraryManager!!.deleteSeries(series.id)
    }

    /**
     * Deletes the files at the open EPUB's data path without closing the document; with no EPUB
     * open it does nothing.
     */
    @Synchronized
    fun deleteFreeBookFile() {
        if(epubDocument != null) {
            myLibraryManager!!.deleteBookFileNoLogin(epubDocument!!.getDataPath())
        }
    }

    /**
     * Returns the path of the first listed font whose file name equals fontName; with no match it
     * falls back to NanumMyeongjo.ttf in the files folder, a path that is not checked to exist.
     */
    fun getFontFilePath(fontName: String): String {
        var fontList = appEnvironment!!.getFontList(this, 2)
        var iterator = fontList.iterator()

        while(iterator.hasNext()) {
            var font = iterator.next()
            if(font.getFileName().equals(fontName)) {
                return font.getPath()
            }
        }

        return File(filesDir, NANUM_MYEONGJO + ".ttf").absolutePath
    }

    /**
     * Builds a new Font pointing at KoPubDotumMedium.ttf in the files folder on every access.
     */
    val epubDefaultFont: Font get() {
        var font = File(filesDir, KOPUB_DOTUM_MEDIUM + ".ttf")

        return Font("KoPub돋움체 Medium", font.absolutePath)
    }

    /**
     * Computes the page area in pixels, refreshing the static screen size, width margin maximum
     * and rotation on the way. Cutout insets apply if calcDisplayCutoutBound found one, a 28 dp
     * bottom strip is kept when the caller has an info layout and hasAddInfo is true, then
     * preference margins shrink each side. E.g. 1080x2340, no cutout, density 3, margins 40 and
     * 60: (0,0,1080,2256) becomes (40,60,1040,2196).
     */
    fun makeViewRect(ctx: AppCompatActivity, hasAddInfoLayout:Boolean): Rect {
        SCREEN_SIZE = Point()
        ctx.windowManager.defaultDisplay.getRealSize(SCREEN_SIZE)
        MAX_MARGIN_WIDTH = (SCREEN_SIZE.x * 0.08).toFloat()

        // For any rotation not listed SCREEN_ORIENTATION keeps its previous value.
        when (ctx.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> {
                SCREEN_ORIENTATION = 0
            }
            Surface.ROTATION_90 -> {
                SCREEN_ORIENTATION = 1
            }
            Surface.ROTATION_180 -> {
                SCREEN_ORIENTATION = 2
            }
            Surface.ROTATION_270 -> {
                SCREEN_ORIENTATION = 3
            }
        }

        var rect:Rect? = null

        if (hasDisplayCutout()) {
            if(hasAddInfoLayout && hasAddInfo()) {
                rect = Rect(SAFE_INSET_LEFT, SAFE_INSET_TOP, SCREEN_SIZE.x - SAFE_INSET_RIGHT, SCREEN_SIZE.y - SAFE_INSET_BOTTOM - dpToPx(28))
            } else {
                rect = Rect(SAFE_INSET_LEFT, SAFE_INSET_TOP, SCREEN_SIZE.x - SAFE_INSET_RIGHT, SCREEN_SIZE.y - SAFE_INSET_BOTTOM)
            }

        } else {
            if(hasAddInfoLayout && hasAddInfo()) {
                rect = Rect(0, 0, SCREEN_SIZE.x, SCREEN_SIZE.y - dpToPx(28))
            } else {
                rect = Rect(0, 0, SCREEN_SIZE.x, SCREEN_SIZE.y)
            }
        }

        // inset moves each side inward, so width shrinks by twice leftRightMargin and height by
        // twice topBottomMargin; preference must be non-null.
        rect.inset(preference!!.leftRightMargin, preference!!.topBottomMargin)

        return rect
    }

    /**
     * Converts with this context's display metrics and truncates, e.g. 28 dp at density 2.75 is 77
     * pixels.
     */
    private fun dpToPx(dp: Int) : Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Closes and clears the audio player under the same lock as its synchronized accessors.
     */
    @Synchronized
    fun closeOpenedAudio() {
        if(audioPlayer != null) {
            audioPlayer!!.close()
            audioPlayer = null
        }
    }

    /**
     * Saves the EPUB position first, then either the PDF or, only when no PDF is open, the audio
     * player's current content, skipped when it has none. An SQLException is printed and stops the
     * remaining saves; other exceptions reach the caller.
     */
    @Synchronized
    fun saveLastRead(book: DownloadDTO?, serial: SerialSplitDTO?, series: SeriesDTO?) {
        try {
            if(epubDocument != null) {
                var href = epubDocument!!.getContentName()
                saveLastRead(myLibraryManager!!, epubDocument!!, href, book, serial, series)
            }

            if(pdfPlayer != null) {
                saveLastRead(myLibraryManager!!, pdfPlayer!!, book, serial, series)
            } else if(audioPlayer != null) {
                val content = audioPlayer!!.currentContent

                content?.let {
                    saveLastRead(myLibraryManager!!, audioPlayer!!, content, book, serial, series)
                }
            }


        } catch(e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Function form of the property below for callers using call syntax.
     */
    fun isConnectedNetwork(): Boolean = isConnectedNetwork

    @get:JvmName("isConnectedNetworkProp")
    val isConnectedNetwork: Boolean get() {
        // Looks only at the active network: none means false, and a network still connecting
        // already counts as connected.
        val conn = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = conn.activeNetworkInfo
        if(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true
        } else {
            return false
        }
    }

    /**
     * Destroys the TTS player and clears the reference so later checks see none open.
     */
    fun closeOpenedTTS() {
        if (ttsPlayer != null) {
            ttsPlayer!!.destroy()
            ttsPlayer = null
        }
    }




}
