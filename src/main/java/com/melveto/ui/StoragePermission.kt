package com.melveto.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat

/**
 * Requests storage access, including all-files access on Android 11 and later.
 */
object StoragePermission { // Storage Permissions variables
    //permissions to request
    @SuppressLint("InlinedApi")
    var PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    //permission request code
    val REQUEST_EXTERNAL_STORAGE = 1

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    fun verifyStoragePermissions(activity: Activity?) { // Check if we have write permission
        // activity must not be null; the !! throws otherwise.
        val permission = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // If write access is missing, read and write are both requested. The answer arrives in the
        // activity under request code 1.
        if (permission != PackageManager.PERMISSION_GRANTED) { // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
            )
        }

        // This check runs even right after the runtime request above, so both prompts can appear
        // together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Check if we have run time permission
            if (!Environment.isExternalStorageManager()) {
                // If you don't have permission, launch the "All files access" screen to allow the permission
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                // The settings screen opens again on every call until access is granted.
                activity.startActivity(intent)
            }
        }
    }
}
