package com.melveto.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the widget's list view a WidgetFactory for the widget id and theme in the intent.
 */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetFactory(applicationContext, intent)
    }
}
