package com.melveto.start

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): runs the app in Robolectric the way Android starts it, against the local
 * stand-in server. It does the host's part only: it launches the manifest's launcher activity,
 * lets the main looper run, starts each activity the app asks for, and for each screen prints its
 * class and visible texts and saves a PNG under target/screens. The app's own classes do the rest.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private val screens = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    private var shown = 0
    private val answered = mutableSetOf<Dialog>()
    private val granted = mutableSetOf<Any>()
    private val tapped = mutableSetOf<View>()

    @Test
    fun start() {
        val server = StubServer()
        server.start(0)
        System.setProperty("melveto.server", server.baseUrl())
        try {
            val app = RuntimeEnvironment.getApplication()
            val stack = ArrayDeque<Pair<ActivityController<Activity>, Intent>>()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            while (shown < 30) {
                if (intent != null) {
                    stack.lastOrNull()?.first?.let { if (!it.get().isFinishing) it.pause().stop() }
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(intent.component!!.className) as Class<Activity>
                    stack.addLast(Robolectric.buildActivity(type, intent).setup() to intent)
                }
                val activity = stack.last().first.get()
                intent = settle(app)
                show(activity)
                while (intent == null && !activity.isFinishing &&
                    (answerDialog(activity) || grantPermissions(activity) || tapOnlyButton(activity))) {
                    intent = settle(app)
                    show(activity)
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
                    intent = settle(app)
                }
                stack.removeAll { it.first.get().isFinishing && it != stack.last() }
            }
        } finally {
            server.stop()
        }
    }

    /** Lets the main looper and the app's threads run until the app starts another activity or goes quiet. */
    private fun settle(app: android.app.Application): Intent? {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS)
            val next = shadowOf(app).nextStartedActivity
            if (next?.component != null) return next
            if (next != null) println("   [leaves the app] $next")
            Thread.sleep(50)
        }
        return null
    }

    /** Where the app waits on a dialog, answers it as a user would: "no" where it asks, else "yes". */
    private fun answerDialog(activity: Activity): Boolean {
        val dialog = dialogs(activity).lastOrNull()
        if (dialog == null || answered.contains(dialog)) return false
        answered.add(dialog)
        val buttons = listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE).mapNotNull {
            when (dialog) {
                is AlertDialog -> dialog.getButton(it)
                is android.app.AlertDialog -> dialog.getButton(it)
                else -> null
            }
        }
        val button = buttons.firstOrNull { it.isShown } ?: return false
        println("   [answer] ${button.text}")
        button.performClick()
        return true
    }

    /** Android's permission dialog: the user allows what the app asks for. */
    private fun grantPermissions(activity: Activity): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (!granted.add(request)) return false
        println("   [allow] ${request.requestedPermissions.joinToString()}")
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** A screen or popup that waits on its one button (a notice or guide overlay): the user taps it. */
    private fun tapOnlyButton(activity: Activity): Boolean {
        val dialog = dialogs(activity).lastOrNull()
        val buttons = views((dialog?.window ?: activity.window).decorView)
            .filter { (it is Button || it is TextView && it.isClickable) && it !is CompoundButton }
        val button = buttons.singleOrNull() ?: return false
        if (!tapped.add(button)) return false
        println("   [tap] ${(button as TextView).text}")
        button.performClick()
        return true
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

    private fun texts(view: View): List<String> =
        views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
}
