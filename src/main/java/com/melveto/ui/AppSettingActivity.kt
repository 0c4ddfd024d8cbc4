/*
 * Shows and edits the shared Preference: three spinners choose the default sorts of the shelf,
 * serial and series lists, four switches set flags, and the lock switch hands off to
 * LockNumberActivity. Each spinner or switch change is written to the Preference and saved at
 * once, and the two notification switches also register the device again. The lock flag and
 * password change only in onActivityResult, after the number screen reports success, and the lock
 * switch is then set back to the saved value.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityAppSettingBinding
import com.melveto.hyoyeon.job.RegisterGcmDevice
import com.melveto.hyoyeon.job.RegisterPmsDevice
import com.melveto.mylibrary.Sort

/**
 * The app's settings, started by the shelf's setting buttons: the sorts of the shelf, serial and
 * series lists, the last-read mark, read-info sync, the two notification switches and the app
 * lock (through LockNumberActivity). Each change is saved at once.
 */
class AppSettingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAppSettingBinding
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = BookPlayer.instance.preference!!
        // Set before any change, so the caller gets this result code however the screen is closed.
        setResult(BookPlayer.RESULT_APP_SETTING)

        initSort(binding.settingSort, SHELF_SORTS, pref.defaultSort) { pref.defaultSort = it }
        initSort(binding.settingSerialSort, SERIAL_SORTS, pref.defaultSerialSort) { pref.defaultSerialSort = it }
        initSort(binding.settingSeriesSort, SERIES_SORTS, pref.defaultSeriesSort) { pref.defaultSeriesSort = it }

        initSwitch(binding.settingReadBook, pref.isReadBookYn) { pref.isReadBookYn = it }
        initSwitch(binding.settingSyncReadInfo, pref.isUseSyncReadInfo) { pref.isUseSyncReadInfo = it }
        initSwitch(binding.settingMelvetoNotification, pref.isReceiveMelvetoNotification) {
            pref.isReceiveMelvetoNotification = it
            // register receives the Preference, so the new flag is assigned before the call.
            RegisterGcmDevice.register(pref)
        }
        initSwitch(binding.settingLibraryNotification, pref.isReceiveLibraryNotification) {
            pref.isReceiveLibraryNotification = it
            RegisterPmsDevice.register(pref)
        }
        // The lock changes only through its number screen; the switch then shows what was saved.
        binding.settingLock.isChecked = pref.lockBookshelfApp
        binding.settingLock.setOnClickListener {
            // A click has already flipped the switch; this puts it back to the saved state, which
            // stays shown until the number screen answers.
            binding.settingLock.isChecked = pref.lockBookshelfApp
            val intent = Intent(this, LockNumberActivity::class.java)
            intent.putExtra("callerActivity", LockNumberActivity.CALLER_APP_SETTING)
            // A lock that is on asks for the release flow, one that is off asks for a new
            // password.
            startActivityForResult(intent,
                if (pref.lockBookshelfApp) BookPlayer.ACTIVITY_REQUEST_RELEASE_PASS_ACTION else BookPlayer.ACTIVITY_REQUEST_INIT_PASS_ACTION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only these two request and result pairs change the lock; any other pair, such as a
        // cancelled number screen, leaves the preference as it was.
        if (requestCode == BookPlayer.ACTIVITY_REQUEST_INIT_PASS_ACTION && resultCode == BookPlayer.RESULT_LOCK_BOOKSHELF) {
            pref.lockPassword = data?.getStringExtra("lockPassword")
            pref.lockBookshelfApp = true
            pref.save()
        } else if (requestCode == BookPlayer.ACTIVITY_REQUEST_RELEASE_PASS_ACTION && resultCode == BookPlayer.RESULT_LOCK_PASS_RELEASE_SUCCESS) {
            pref.lockBookshelfApp = false
            pref.lockPassword = null
            pref.save()
        }
        // Runs for every result, so the switch always matches what is saved.
        binding.settingLock.isChecked = pref.lockBookshelfApp
    }

    private fun initSort(spinner: Spinner, sorts: List<Sort>, current: Sort?, set: (Sort) -> Unit) {
        val adapter = ArrayAdapter(this, R.layout.appsetting_spinner_textview, sorts.map { it.hangul() })
        adapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)
        spinner.adapter = adapter
        // indexOf gives -1 for a null or unlisted saved sort; coercing it to 0 selects the first
        // entry, e.g. DOWNLOAD for the shelf list.
        spinner.setSelection(sorts.indexOf(current).coerceAtLeast(0))
        // Positions match indexes into sorts because the adapter was built from the same list in
        // the same order.
        spinner.onItemSelectedListener = selected { set(sorts[it]) }
    }

    private fun initSwitch(switch: CompoundButton, checked: Boolean, set: (Boolean) -> Unit) {
        // The state is set before the listener is attached, so the first display writes nothing.
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, isChecked ->
            set(isChecked)
            pref.save()
        }
    }

    /**
     * One listener per spinner; its callback turns the chosen position into a preference write and
     * then saves.
     */
    private fun selected(set: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            set(position)
            pref.save()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    companion object {
        // The sorts each list of BookListFragment orders by (its refresh*List chooses their direction).
        private val SHELF_SORTS = listOf(Sort.DOWNLOAD, Sort.LAST_READ, Sort.ORDER_TIME, Sort.TITLE, Sort.AUTHOR,
            Sort.PUBLISHER, Sort.RENTAL, Sort.RENTAL_10, Sort.EXPIRE_DATE)
        private val SERIAL_SORTS = listOf(Sort.SERIAL_ASC, Sort.SERIAL_DESC, Sort.ORDER_TIME, Sort.DOWNLOAD,
            Sort.LAST_READ, Sort.TITLE, Sort.EXPIRE_DATE)
        private val SERIES_SORTS = listOf(Sort.SERIES_ASC, Sort.SERIES_DESC, Sort.ORDER_TIME, Sort.DOWNLOAD,
            Sort.LAST_READ, Sort.TITLE, Sort.EXPIRE_DATE)
    }
}
