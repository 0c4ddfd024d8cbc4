/*
 * Drives the app's home-screen list widget: onUpdate builds each widget's frame from its stored
 * theme and opacity, binds the list to WidgetService, and wires taps to the bookshelf, the config
 * screen and the shortcut activity. refreshWidgetList broadcasts REFRESH_WIDGET_LIST to this
 * provider, and onReceive then tells every placed instance to reload its list data. When the last
 * instance is removed, the WidgetConfig preference file is cleared.
 */
package com.melveto.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.ui.BookShelfActivity
import com.melveto.ui.ExtraShortcutActivity
import com.melveto.ui.WidgetConfigActivity

class WidgetProvider: AppWidgetProvider()
{
    companion object {
        const val REFRESH_WIDGET_LIST = "com.melveto.bookplayer.REFRESH_WIDGET_LIST"

        fun refreshWidgetList(context: Context)
        {
            // The explicit component target means this provider receives the refresh action.
            Intent(context, WidgetProvider::class.java).run {
                action = REFRESH_WIDGET_LIST
                context.sendBroadcast(this)
            }
        }

        /**
         * Theme 2 picks the white frame and any other value the black one; the opacity is applied
         * to the theme's background color through BookPlayer.setColorAlpha.
         */
        fun updateWidgetListView(context: Context, appWidgetId: Int, theme: Int, opacity: Int): RemoteViews {
            val views = if (theme == 2) {
                RemoteViews(context.packageName, R.layout.widget_white)
            } else {
                RemoteViews(context.packageName, R.layout.widget_black)
            }

            //배경이미지
            val backgroundColor = WidgetConfigActivity.getWidgetBackgroundColor(theme)
            val alphaBackgroundColor = BookPlayer.setColorAlpha(opacity, backgroundColor)
            // The tint and the image alpha both come from the same adjusted color, so the
            // background's transparency follows the opacity setting.
            views.setInt(R.id.widget_background_image, "setColorFilter", alphaBackgroundColor)
            views.setInt(R.id.widget_background_image, "setImageAlpha", Color.alpha(alphaBackgroundColor))

            //bookshelf intent
            val bookShelfIntent = Intent(context, BookShelfActivity::class.java)
            bookShelfIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Using the widget id as the request code gives each widget its own pending intent, so
            // FLAG_UPDATE_CURRENT for one widget does not overwrite another's.
            val bookShelfPendingIntent = PendingIntent.getActivity(context, appWidgetId, bookShelfIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
            views.setOnClickPendingIntent(R.id.widget_home, bookShelfPendingIntent)

            //widget config intent
            val configIntent = Intent(context, WidgetConfigActivity::class.java)
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            val configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
            views.setOnClickPendingIntent(R.id.widget_setting, configPendingIntent)

            //listview
            val serviceIntent = Intent(context, WidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            serviceIntent.putExtra("widgetTheme", theme)
            // Extras alone do not make intents distinct, so the intent is encoded into its own
            // data URI; this gives each widget id and theme its own service intent and factory.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widget_list, serviceIntent)
            // The empty view appears when the adapter reports no rows, and tapping it opens the
            // bookshelf.
            views.setEmptyView(R.id.widget_list, R.id.empty_widget_list)
            views.setOnClickPendingIntent(R.id.empty_widget_list, bookShelfPendingIntent)

            val shortcutIntent = Intent(context, ExtraShortcutActivity::class.java)
            shortcutIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Serves as the template that each row's fill-in intent from WidgetFactory completes;
            // it is requested with the second flag argument true, unlike the bookshelf and config
            // intents.
            val shortcutPendingIntent = PendingIntent.getActivity(context, appWidgetId, shortcutIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, true))
            views.setPendingIntentTemplate(R.id.widget_list, shortcutPendingIntent)

            return views
        }
    }

    override fun onReceive(context: Context, intent: Intent)
    {
        // The superclass dispatches the standard widget broadcasts, which reach onUpdate and
        // onDisabled.
        super.onReceive(context, intent)
        if (intent.action == REFRESH_WIDGET_LIST) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, WidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // This triggers onDataSetChanged in each widget's factory; the frame views themselves
            // are not rebuilt.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val pref = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
        for (widgetId in appWidgetIds) {
            //widget theme setting
            val widgetTheme = pref.getInt("widgetTheme:$widgetId",1)
            //widget opacity setting
            val widgetOpacity = pref.getInt("widgetOpacity:$widgetId", 35)

            val views = updateWidgetListView(context, widgetId, widgetTheme, widgetOpacity)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onDisabled(context: Context)
    {
        super.onDisabled(context)
        val pref = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
        val editor = pref.edit()
        // With no widget left, every key in the file is removed at once, including the per-widget
        // theme, opacity and list size keys.
        editor.clear()
        editor.apply()
    }
}
