/*
 * Wraps an AlertDialog.Builder so dialog options are set by chaining and the dialog is shown only
 * while its host still looks alive. Each setter forwards to the builder and returns this. create()
 * builds the dialog and stores it in alertDialog, and show() builds it on first use. show() then
 * checks the activity's finishing and destroyed state, or, for a plain Context, whether the app's
 * process is listed as running. Builder settings must be made before create() or the first show(),
 * because later changes don't reach the stored dialog.
 */
package com.melveto.widget

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ListAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SafeAlertDialog {
    /**
     * Exactly one of mActivity and mContext is non-null, depending on which constructor ran; that
     * choice decides which liveness check show() uses.
     */
    private val mActivity: AppCompatActivity?
    private val mContext: Context?
    var alertDialog: AlertDialog? = null
    private val mBuilder: AlertDialog.Builder

    fun setTitle(resId: Int): SafeAlertDialog {
        mBuilder.setTitle(resId)
        return this
    }

    fun setTitle(title: String?): SafeAlertDialog {
        mBuilder.setTitle(title)
        return this
    }

    fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): SafeAlertDialog {
        mBuilder.setPositiveButton(text, listener)
        return this
    }

    fun setPositiveButton(resId: Int, listener: DialogInterface.OnClickListener?): SafeAlertDialog {
        mBuilder.setPositiveButton(resId, listener)
        return this
    }

    fun setNegativeButton(resId: Int, listener: DialogInterface.OnClickListener?): SafeAlertDialog {
        mBuilder.setNegativeButton(resId, listener)
        return this
    }

    fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): SafeAlertDialog {
        mBuilder.setNegativeButton(text, listener)
        return this
    }

    fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): SafeAlertDialog {
        mBuilder.setNeutralButton(text, listener)
        return this
    }

    fun setMessage(message: String?): SafeAlertDialog {
        mBuilder.setMessage(message)
        return this
    }

    fun setMessage(resId: Int): SafeAlertDialog {
        mBuilder.setMessage(resId)
        return this
    }

    /**
     * If the host check fails, nothing is shown and nothing is reported, so the caller can't tell
     * the dialog was skipped.
     */
    fun show() {
        if (alertDialog != null) {
            if (mActivity != null) {
                if (isRunning(mActivity)) {
                    alertDialog!!.show()
                }
            } else if (mContext != null) {
                if (isAppRunning(mContext)) {
                    alertDialog!!.show()
                }
            }
        } else {
            // create() always leaves alertDialog non-null, so the recursive call takes the first
            // branch and recurses only once.
            create()
            show()
        }
    }

    fun setCancelable(cancel: Boolean): SafeAlertDialog {
        mBuilder.setCancelable(cancel)
        return this
    }

    fun setView(view: View?): SafeAlertDialog {
        mBuilder.setView(view)
        return this
    }

    fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): SafeAlertDialog? {
        mBuilder.setAdapter(adapter, listener)
        return this
    }

    fun setItems(items: Array<CharSequence?>?, listener: DialogInterface.OnClickListener?): SafeAlertDialog? {
        mBuilder.setItems(items, listener)
        return this
    }

    fun setIcon(resId: Int): SafeAlertDialog {
        mBuilder.setIcon(resId)
        return this
    }

    /**
     * Returns null until create() or show() has built the dialog.
     */
    fun getButton(which: Int): Button? {
        return if (alertDialog != null) {
            alertDialog!!.getButton(which)
        } else {
            null
        }
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?): SafeAlertDialog? {
        mBuilder.setOnCancelListener(onCancelListener)
        return this
    }

    constructor(activity: AppCompatActivity) {
        this.mActivity = activity
        mContext = null
        mBuilder = AlertDialog.Builder(activity)
    }

    constructor(context: Context) {
        this.mContext = context
        mActivity = null
        mBuilder = AlertDialog.Builder(context)
    }

    /**
     * A finishing or destroyed activity can no longer host a window, so show() skips it.
     */
    private fun isRunning(activity: AppCompatActivity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * Returns true if any listed process name equals the package name; a null process list counts
     * as not running.
     */
    private fun isAppRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfo = activityManager.runningAppProcesses
        if (runningAppProcessInfo != null) {
            for (appProcessInfo in runningAppProcessInfo) {
                if (appProcessInfo.processName == context.packageName) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each call builds a fresh dialog from the current builder settings and replaces the stored
     * reference without dismissing the old one.
     */
    fun create(): SafeAlertDialog {
        alertDialog = mBuilder.create()
        return this
    }
}
