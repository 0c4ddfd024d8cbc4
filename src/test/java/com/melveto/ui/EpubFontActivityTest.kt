/*
 * Tests EpubFontActivity over a viewer showing a one-chapter book written in a temporary folder.
 * Each test opens the document with TestEpub.open and builds Epub30ViewerActivity. It then builds
 * the font list and clicks rows found by their label. Each choice is checked in the shared
 * preferences and in the open EpubDocument. The KoPub tests point melveto.server at a StubServer,
 * or at a port with nothing behind it, before clicking install. They then advance the main looper
 * until the preference flips and the install button is gone.
 */
package com.melveto.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.TestEpub
import com.melveto.hyoyeon.job.InitExtractFont
import com.melveto.stub.server.StubServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The viewer's font list: picking a font lays the book out in it; more fonts are downloaded or imported. */
@RunWith(RobolectricTestRunner::class)
class EpubFontActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = BookPlayer.instance
    private val pref = app.preference!!

    /**
     * The viewer is built without an intent and shows the document already open. The document is
     * returned so tests can check its font state.
     */
    private fun openViewer(): EpubDocument {
        val doc = TestEpub.open(TestEpub.write(folder.newFile("book.epub"),
            listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>봄날은 간다.</p>".repeat(40)))
        Robolectric.buildActivity(Epub30ViewerActivity::class.java).setup()
        return doc
    }

    private fun fonts(activity: Activity): ViewGroup = activity.findViewById(R.id.fontListLayout)!!

    /**
     * first throws when no row has the label, so calling row alone asserts that a font is listed.
     */
    private fun row(activity: Activity, name: String): View {
        val list = fonts(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text)?.text == name }
    }

    /**
     * Advances the main looper 100 ms before each check, so that downloads and copies reported on
     * it can finish.
     */
    private fun await(condition: () -> Boolean) = TestEpub.await {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        condition()
    }

    @Test
    fun pickedFontIsKeptCheckedAndLaidOut() {
        // Runs the font extraction job before the viewer and the font list are built.
        InitExtractFont().doProcess()
        val doc = openViewer()
        val fonts = Robolectric.buildActivity(EpubFontActivity::class.java).setup().get()
        // clickLayout is the part of a row that takes the tap.
        row(fonts, "나눔명조").findViewById<View>(R.id.clickLayout)!!.performClick()
        assertEquals(BookPlayer.NANUM_MYEONGJO, pref.fontName)
        // Picking a named font turns the book's own CSS font families off, and the document lays
        // out in the picked font.
        assertFalse(pref.isUseCssFontFamily)
        assertEquals(BookPlayer.NANUM_MYEONGJO, doc.fontFamily)
        // Only the picked row shows its check mark.
        assertEquals(View.VISIBLE, row(fonts, "나눔명조").findViewById<View>(R.id.checked)!!.visibility)
        assertEquals(View.INVISIBLE, row(fonts, "나눔고딕").findViewById<View>(R.id.checked)!!.visibility)

        // The first entry keeps the book's own fonts.
        row(fonts, fonts.getString(R.string.original_font)).findViewById<View>(R.id.clickLayout)!!.performClick()
        // Picking this entry turns CSS font families back on in both the preference and the
        // document.
        assertTrue(pref.isUseCssFontFamily)
        assertTrue(doc.useCssFontFamily())
    }

    @Test
    fun kopubPackIsDownloadedAndListed() {
        // The server is started only in this test, on a free port; finally stops it even when an
        // assertion fails.
        val server = StubServer()
        server.start(0)
        System.setProperty("melveto.server", server.baseUrl())
        try {
            openViewer()
            val fonts = Robolectric.buildActivity(EpubFontActivity::class.java).setup().get()
            fonts.findViewById<View>(R.id.kopubInstallBtn)!!.performClick()
            // Installation is done when the preference is set and the install button is no longer
            // in the layout.
            await { pref.isInstalledKopubFonts && fonts.findViewById<View>(R.id.kopubInstallBtn) == null }
            // The downloaded font file lands in filesDir with some content.
            assertTrue(File(fonts.filesDir, "KoPubDotumMedium.ttf").length() > 0)
            row(fonts, "KoPub돋움체 Medium")
        } finally {
            server.stop()
        }
    }

    @Test
    fun kopubDownloadThatFailedCanBeTriedAgain() {
        val server = StubServer()
        server.start(0)
        // The first try finds no server: both sources fail.
        System.setProperty("melveto.server", "http://127.0.0.1:1")
        try {
            openViewer()
            val fonts = Robolectric.buildActivity(EpubFontActivity::class.java).setup().get()
            fonts.findViewById<View>(R.id.kopubInstallBtn)!!.performClick()
            // The failure toast shows that the first try ended.
            await { ShadowToast.getTextOfLatestToast() == fonts.getString(R.string.kopubDownloadFail) }
            // The same button works again once the property points at the running server.
            System.setProperty("melveto.server", server.baseUrl())
            fonts.findViewById<View>(R.id.kopubInstallBtn)!!.performClick()
            await { pref.isInstalledKopubFonts && fonts.findViewById<View>(R.id.kopubInstallBtn) == null }
        } finally {
            server.stop()
        }
    }

    @Test
    fun importedFontFileIsCopiedAndListedOtherFilesAreRefused() {
        openViewer()
        val fonts = Robolectric.buildActivity(EpubFontActivity::class.java).setup().get()
        val source = folder.newFile("MyFont.ttf")
        // The file takes its bytes from an app asset, so the copy has a known length to compare.
        app.assets.open("NanumGothic.png").use { input -> source.outputStream().use { input.copyTo(it) } }
        fonts.findViewById<View>(R.id.fontInstallGuide)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(fonts).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)

        // The picked file's Uri comes back as the picker's result.
        shadowOf(fonts).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        // The file is copied under its own name into the external font folder, at full length.
        await { File(app.appEnvironment!!.externalFontPath2, "MyFont.ttf").length() == source.length() }
        // The new font is listed by the file's name without its extension.
        await { (0 until fonts(fonts).childCount).any { fonts(fonts).getChildAt(it).findViewById<TextView>(R.id.text)?.text == "MyFont" } }

        val text = folder.newFile("notes.txt")
        // The result is passed straight to onActivityResult with request code 18 and a .txt Uri.
        shadowOf(fonts).callOnActivityResult(18, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
        await { ShadowToast.getTextOfLatestToast() == fonts.getString(R.string.incorrect_extension_font) }
        // A file with the wrong extension is not copied into the font folder.
        assertNull(File(app.appEnvironment!!.externalFontPath2).listFiles()!!.firstOrNull { it.name == "notes.txt" })
    }
}
