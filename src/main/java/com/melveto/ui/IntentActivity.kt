/*
 * Routes an incoming launch to another screen after checking Google Play services, then closes
 * itself. onStart stores the availability result in the BookPlayer singleton. If services are
 * missing, the error is user-resolvable and the saved preference still opts in, it asks the user
 * first. Choosing "no" turns the preference off, saves it and routes. Choosing "yes" only shows
 * the Play services resolution dialog. selectIntent routes on the intent's data URI when there is
 * one, otherwise on its extras, and each of its branches ends in finish().
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import androidx.core.net.toUri
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.booklive.R
import com.melveto.hyoyeon.job.IntentFilter
import com.melveto.widget.SafeAlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import androidx.appcompat.app.AppCompatActivity

@SuppressLint("CustomSplashScreen")
class IntentActivity : AppCompatActivity() {
    /**
     * ConnectionResult code from the latest check in onStart, also read by the dialog's yes
     * button.
     */
    private var connectGPS = 0
    companion object {
        private const val PLAY_SERVICES_RESOLUTION_REQUEST: Int = 9000
        const val SHORTCUT_MELVETO = "melveto"
    }

    override fun onStart() {
        super.onStart()
        val apiAvailability = GoogleApiAvailability.getInstance()
        this.connectGPS = apiAvailability.isGooglePlayServicesAvailable(this)

        // Marks services available only for ConnectionResult.SUCCESS; every other code counts as
        // unavailable.
        BookPlayer.getInstance().setGooglePlayServiceAvailable(this.connectGPS == ConnectionResult.SUCCESS)
        // The !! throws if BookPlayer has no preference loaded yet.
        val preference: Preference = BookPlayer.getInstance().preference!!

        // All three must hold for the prompt; a non-resolvable error or an earlier opt-out skips
        // straight to routing.
        if (connectGPS != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(connectGPS) && preference.isUseGooglePlaySerivce) {
            
            // Reference to this activity, used by the negative-button lambda to route after the
            // user declines.
            val activity: IntentActivity = this
            SafeAlertDialog(this)
                .setTitle("Google Play 서비스 필요")
                .setMessage(getString(R.string.app_name) + "은 Google Play 서비스 기능이 필요 합니다.\nGoogle Play 서비스 기능을 사용하시겠습니까?")
                .setPositiveButton("예") { _: DialogInterface?, _: Int -> apiAvailability.getErrorDialog(this, connectGPS, PLAY_SERVICES_RESOLUTION_REQUEST)!!.show() }
                .setNegativeButton("아니요") { _: DialogInterface?, _: Int ->
                    preference.setUseGooglePlaySerivce(false)
                    // Saved before routing so the opt-out persists, and the condition above is
                    // false on later launches, which suppresses the prompt.
                    preference.save()
                    activity.selectIntent()
                }.show()
        } else {
            selectIntent()
        }
    }

    private fun selectIntent() {
        // A data URI takes priority over any extras; the extras branch runs only when there is no
        // data.
        if (intent != null && intent.data != null) {
            val filter = IntentFilter(intent.data)
            // The parse result picks the target: 1 builds a shortcut, 5 opens the bookshelf, and
            // any other value hands the URI to InitActivity.
            when (filter.parse()) {
                1 -> {
                    createShortcut(filter.shortcut)
                }
                5 -> {
                    val intent = Intent(this, BookShelfActivity::class.java)
                    // Forwards the original URI unchanged so the target screen can parse it again.
                    intent.data = getIntent().data
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(this, InitActivity::class.java)
                    intent.data = getIntent().data
                    startActivity(intent)
                }
            }
        } else {
            val intent: Intent = Intent(this, InitActivity::class.java)
            // The "move" value is URL-encoded into the url parameter, e.g. "p?a=1&b=2" becomes
            // "p%3Fa%3D1%26b%3D2", and spaces become "+".
            if (getIntent().hasExtra("move")) {
                try {
                    intent.setData(("bookcubebooklive://move?url=" + URLEncoder.encode(getIntent().getStringExtra("move"), "utf-8")).toUri())
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            } else if (getIntent().hasExtra("shortcutTarget")) {
                // Copies the shortcut extras one by one; a missing shortcutTarget arrives as 0 and
                // missing strings as null.
                val intent2 = Intent(this, ExtraShortcutActivity::class.java)
                intent2.putExtra("shortcutTarget", getIntent().getIntExtra("shortcutTarget", 0))
                intent2.putExtra("shortcutBookNum", getIntent().getStringExtra("shortcutBookNum"))
                intent2.putExtra("shortcutSeriesNum", getIntent().getStringExtra("shortcutSeriesNum"))
                intent2.putExtra("shortcutExpireCode", getIntent().getStringExtra("shortcutExpireCode"))
                intent2.putExtra("shortcutBookObject", getIntent().getStringExtra("shortcutBookObject"))

                startActivity(intent2)
                finish()
                // Returns early so the shared startActivity(intent) below does not also launch
                // InitActivity.
                return
            }
            startActivity(intent)
        }
        finish()
    }

    private fun createShortcut(shortcut: String?) {
        when (shortcut) {
            SHORTCUT_MELVETO -> {
                addMelvetoShortcut()
            }
        }
        finish()
    }

    private fun addMelvetoShortcut() {
        // The shortcut opens a web page through ACTION_VIEW rather than a screen of this app.
        val shortcutIntent = Intent("android.intent.action.VIEW", "https://www.shop.example/mRoute.asp?site=shop".toUri())
        val i = Intent()
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, "온라인서점")
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(applicationContext, R.drawable.melveto))
        // The launcher's "duplicate" extra is false, asking it not to add a second copy of the
        // same shortcut.
        i.putExtra("duplicate", false)
        // Legacy install broadcast; it has an effect only on launchers that listen for this
        // action.
        i.setAction("com.android.launcher.action.INSTALL_SHORTCUT")
        applicationContext.sendBroadcast(i)
    }

}
