package com.melveto.widget

import android.content.Context
import android.widget.ImageView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * Pinch, double-tap zoom, pan and tap handling of a reader page (PhotoView's attacher).
 */
class CustomImageViewAttacher(imageView: ImageView) : PhotoViewAttacher(imageView) {
    /**
     * Zoom animations of the viewer last the platform's short animation time.
     */
    fun setViewerContext(context: Context) {
        setZoomTransitionDuration(context.resources.getInteger(android.R.integer.config_shortAnimTime))
    }
}
