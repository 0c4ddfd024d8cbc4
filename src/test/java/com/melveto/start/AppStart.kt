package com.melveto.start

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.melveto.epubreader.TestEpub
import com.melveto.stub.server.StubServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * The start (README): runs the app in Robolectric the way Android starts it, against the local
 * stand-in server. It does the host's part only: it launches the manifest's launcher activity,
 * lets the main looper run, starts each activity the app asks for, and for each screen prints its
 * class and visible texts and saves a PNG under target/screens. The app's own classes do the rest.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.tap=TEXT,...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the display the screens are saved at
class AppStart {

    private val screens = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    private var shown = 0
    private val answered = mutableSetOf<Dialog>()
    private val granted = mutableSetOf<Any>()
    private val tapped = mutableSetOf<View>()
    private var permissionRequest: Intent? = null

    private val wanted = System.getProperty("start.tap", "").split(',').filter { it.isNotBlank() }.toMutableList()

    /** How many rounds of the main looper (250 ms each) the app may stay quiet before the walk ends. */
    var patience = 120

    @Test
    fun start() {
        val server = StubServer()
        server.start(0)
        System.setProperty("melveto.server", server.baseUrl())
        try {
            val app = RuntimeEnvironment.getApplication()
            // As on a device: external storage is mounted and holds an EPUB and a picture of the user's own, and
            // a bind to one of the app's own services (manifest) creates it and hands on its binder.
            val storage = ShadowEnvironment.addExternalDir("emulated/0")
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // A new install has no all-files access (Robolectric's app ops allow every operation).
            setAllFilesAccess(app, AppOpsManager.MODE_DEFAULT)
            TestEpub.write(File(storage, "mybook.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>내 책의 첫 문장입니다.</p>")
            File(storage, "DCIM").mkdirs()
            File(storage, "DCIM/picture.png").outputStream().use { out ->
                val picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
                Canvas(picture).apply { drawColor(Color.rgb(0, 128, 128)); drawCircle(160f, 120f, 80f, Paint().apply { color = Color.YELLOW }) }
                picture.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            System.setProperty("robolectric.bindRealServices", "true")
            walk(app.packageManager.getLaunchIntentForPackage(app.packageName))
        } finally {
            server.stop()
        }
    }

    /**
     * Starts [first] and follows the app from there as the start does, until a shown screen meets
     * [until] or the app goes quiet. Returns the last screen shown.
     */
    fun walk(first: Intent?, until: (Activity) -> Boolean = { false }): Activity? {
        val app = RuntimeEnvironment.getApplication()
        val stack = ArrayDeque<Pair<ActivityController<Activity>, Intent>>()
        var intent: Intent? = first
        while (shown < 30) {
            if (intent != null) {
                stack.lastOrNull()?.first?.let { if (!it.get().isFinishing) it.pause().stop() }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                stack.addLast(Robolectric.buildActivity(type, intent).setup() to intent)
            }
            val activity = stack.last().first.get()
            intent = settle(app, activity, until)
            show(activity)
            if (until(activity)) return activity
            while (intent == null && !activity.isFinishing &&
                (answerDialog(activity) || grantPermissions(activity) || tapOnlyButton(activity) || tapWanted(activity))) {
                intent = settle(app, activity, until)
                show(activity)
                if (until(activity)) return activity
            }
            if (intent == null) {
                // Back to the screen below, with the result of the one that finished.
                if (!activity.isFinishing || stack.size < 2) break
                val (done, started) = stack.removeLast()
                val below = stack.last().first
                runCatching {
                    shadowOf(below.get()).receiveResult(started, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent)
                }
                below.restart().resume()
                intent = settle(app, below.get(), until)
            }
            stack.removeAll { it.first.get().isFinishing && it != stack.last() }
        }
        return stack.lastOrNull()?.first?.get()
    }

    /**
     * Lets the main looper and the app's threads run until the app starts another activity, the
     * screen waits on the user or meets [until], or the app goes quiet.
     */
    private fun settle(app: android.app.Application, activity: Activity, until: (Activity) -> Boolean): Intent? {
        repeat(patience) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS)
            // The newest screen is on top: the settings page asked for after a permission is answered first.
            var next = shadowOf(app).nextStartedActivity
            while (next != null) {
                if (next.component != null) return next
                println("   [leaves the app] $next")
                if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionRequest = next
                if (next.action == Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION) allowAllFiles(app)
                if (next.action == Intent.ACTION_GET_CONTENT) pickPicture(activity, next)
                next = shadowOf(app).nextStartedActivity
            }
            if (until(activity) || dialogButton(activity) != null || onlyButton(activity) != null ||
                shadowOf(activity).lastRequestedPermission?.let { it !in granted } == true) return null
            Thread.sleep(50)
        }
        return null
    }

    /** Where the app waits on a dialog, answers it as a user would: "no" where it asks, else "yes". */
    private fun answerDialog(activity: Activity): Boolean {
        val button = dialogButton(activity)
        val dialog = dialogs(activity).lastOrNull()
        if (dialog == null || !answered.add(dialog) || button == null) return false
        println("   [answer] ${button.text}")
        button.performClick()
        return true
    }

    /**
     * The user's own taps, named with -Dstart.tap=TEXT[,TEXT...]: once the app is quiet, the view
     * showing the next TEXT (or the row holding it, or a control without text that TEXT describes,
     * or else the first view whose resource id TEXT names) is tapped, e.g. a book's title on the
     * shelf, a row of a dialog's list; a toolbar's menu item is chosen by its title. A view that
     * takes no click (the EPUB page: `epub_view`) is touched on its middle; `~TEXT` holds the finger
     * there past the long-press time instead (`~epub_view`); `<back>` is the device's back key.
     */
    private fun tapWanted(activity: Activity): Boolean {
        val wish = wanted.firstOrNull() ?: return false
        if (wish == "<back>") {
            wanted.removeAt(0)
            println("   [back]")
            activity.onBackPressed()
            return true
        }
        val text = wish.removePrefix("~")
        val shown = views(activity.window.decorView) + dialogs(activity).flatMap { views(it.window!!.decorView) }
        val found = shown.lastOrNull { it is TextView && it.text.toString() == text || it.contentDescription?.toString() == text }
            ?: shown.firstOrNull { it.id > 0 && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == text }
        // The view itself or the nearest one above it that takes the click.
        val view = generateSequence(found) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() || it.parent is AdapterView<*> }
        if (found != null && (wish.startsWith("~") || view == null)) {
            wanted.removeAt(0)
            println(if (wish.startsWith("~")) "   [long press] $text" else "   [touch] $text")
            val (x, y) = found.width / 2f to found.height / 2f
            val time = SystemClock.uptimeMillis()
            found.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(if (wish.startsWith("~")) 1000 else 50, TimeUnit.MILLISECONDS)
            found.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
            return true
        }
        val list = view?.parent as? AdapterView<*>
        val menu = shown.filterIsInstance<Toolbar>().map { it.menu }.firstOrNull { menu ->
            (0 until menu.size()).any { menu.getItem(it).title?.toString() == text }
        }
        if (view == null && menu == null) return false
        wanted.removeAt(0)
        println("   [tap] $text")
        when {
            list != null -> list.performItemClick(view, list.getPositionForView(view), 0)
            view != null -> view.performClick()
            else -> menu!!.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title?.toString() == text }.itemId, 0)
        }
        return true
    }

    /** The button the start answers the newest dialog with, if it has not answered it yet. */
    private fun dialogButton(activity: Activity): Button? {
        val dialog = dialogs(activity).lastOrNull()
        if (dialog == null || answered.contains(dialog)) return null
        return listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE).mapNotNull {
            when (dialog) {
                is AlertDialog -> dialog.getButton(it)
                is android.app.AlertDialog -> dialog.getButton(it)
                else -> null
            }
        }.firstOrNull { it.isShown }
    }

    /** Android's permission dialog: the user allows what the app asks for. */
    private fun grantPermissions(activity: Activity): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (!granted.add(request)) return false
        println("   [allow] ${request.requestedPermissions.joinToString()}")
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // The answer comes back as Android sends it, so the activity takes its next request.
        shadowOf(activity).receiveResult(permissionRequest!!, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }))
        return true
    }

    /** The settings page for all-files access: the user switches it on for the app and comes back. */
    private fun allowAllFiles(app: android.app.Application) {
        println("   [allow] all-files access")
        setAllFilesAccess(app, AppOpsManager.MODE_ALLOWED)
    }

    /** The device's picture chooser: the user picks the picture on the storage. */
    private fun pickPicture(activity: Activity, request: Intent) {
        println("   [pick] DCIM/picture.png")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File(Environment.getExternalStorageDirectory(), "DCIM/picture.png"))))
    }

    private fun setAllFilesAccess(app: android.app.Application, mode: Int) =
        app.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** A screen or popup that waits on its one button (a notice or guide overlay): the user taps it. */
    private fun tapOnlyButton(activity: Activity): Boolean {
        val button = onlyButton(activity) ?: return false
        tapped.add(button)
        println("   [tap] ${(button as TextView).text}")
        button.performClick()
        return true
    }

    private fun onlyButton(activity: Activity): View? {
        val dialog = dialogs(activity).lastOrNull()
        val shown = views((dialog?.window ?: activity.window).decorView)
        // A screen showing progress is at work, not waiting: its one button is the user's cancel.
        if (shown.any { it is ProgressBar && it !is SeekBar }) return null
        return shown.filter { (it is Button || it is TextView && it.isClickable) && it !is CompoundButton }
            .singleOrNull()?.takeIf { it !in tapped }
    }

    private fun dialogs(activity: Activity) =
        ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) == activity }

    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun views(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun show(activity: Activity) {
        shown++
        val name = activity.javaClass.simpleName
        println("== screen $shown: ${activity.javaClass.name}")
        val root = activity.window.decorView
        texts(root).forEach { println("   $it") }
        dialogs(activity).forEach { dialog ->
            println("   [dialog] " + texts(dialog.window!!.decorView).joinToString(" | "))
        }
        val width = 480
        val height = 800
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(screens, "%02d-%s.png".format(shown, name)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    fun texts(view: View): List<String> =
        views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
}
