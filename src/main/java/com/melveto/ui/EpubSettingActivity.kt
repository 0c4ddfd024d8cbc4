/*
 * Settings screen for the EPUB viewer: it copies the shared Preference into local fields once,
 * shows them in two spinners and five switches, and writes each user change straight back to the
 * Preference and saves it. Spinner picks arrive through onItemSelected and switch toggles through
 * changedSwitch. Some edits also set the changed flag, and closing with that flag set starts
 * Epub30ViewerActivity again. Turning on scroll view dims and disables the controls it affects,
 * and turning it off restores them.
 */
package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.NextPageEffect
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityEpubSettingBinding

/**
 * This one listener serves both spinners; onItemSelected tells them apart by comparing the adapter
 * view by identity.
 */
class EpubSettingActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private var isWakeMode = false
    private var isPageMoveOnVolumeKey = false
    private var isViewBrightControlOnTouch = false

    private lateinit var pageEffect: NextPageEffect
    /**
     * Holds the direction spinner's position. The same number is stored in the Preference and
     * later passed back to setSelection.
     */
    private var pageDirection = 0

    private lateinit var effectAdapter: ArrayAdapter<CharSequence>
    private lateinit var moveAdapter: ArrayAdapter<CharSequence>

    /**
     * Set only by page-direction, scroll-view and two-page edits, and by an add-info result code
     * of 13. Page-effect, volume-key, wake-mode and brightness edits are saved without setting it.
     */
    private var changed = false
    private lateinit var pref: Preference
    private var isScrollView = false
    private var isTwoPageViewOnTabletMode = false

    private lateinit var binding: ActivityEpubSettingBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpubSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The !! throws a NullPointerException if BookPlayer has no preference yet, so this screen
        // cannot open before that is set.
        pref = BookPlayer.instance.preference!!

        // This must run before initLayout, which reads the fields it fills.
        loadPreference()

        // These use safe calls because view binding exposes these views as nullable. Each one only
        // closes the screen.
        binding.top?.setOnClickListener{ settingClose() }
        binding.bottom?.setOnClickListener{ settingClose() }
        binding.left?.setOnClickListener{ settingClose() }
        binding.right?.setOnClickListener{ settingClose() }

        binding.vsettingMenu.backBtn.setOnClickListener{ settingClose() }

        effectAdapter =
            ArrayAdapter.createFromResource(this, R.array.page_effect_array, R.layout.appsetting_spinner_textview)
        effectAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)

        binding.vsettingPageEffect.changePageEffect.adapter = effectAdapter
        binding.vsettingPageEffect.changePageEffect.onItemSelectedListener = this

        // The arrow button opens the spinner's dropdown by clicking it in code.
        binding.vsettingPageEffect.pageEffectBtn.setOnClickListener{ binding.vsettingPageEffect.changePageEffect.performClick() }

        binding.vsettingAddInfo.addInfoText.setOnClickListener{ openAddInfoPage() }

        binding.vsettingAddInfo.addInfoBtn.setOnClickListener{ openAddInfoPage() }

        // The isShown check works because a view that is not yet attached to a window reports
        // false. The isChecked assignments that initLayout makes during onCreate therefore never
        // reach changedSwitch. For the same reason, toggles on a hidden switch are not saved.
        binding.vsettingVolumekey.volumeKeySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // boolean.isChecked 메서드 실행시 해당 메서드도 같이 실행되는것을 방지
            if (buttonView.isShown) {
                changedSwitch(binding.vsettingVolumekey.volumeKeySwitch, isChecked)
            }
        }

        binding.vsettingWakeMode.wakeModeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // boolean.isChecked 메서드 실행시 해당 메서드도 같이 실행되는것을 방지
            if (buttonView.isShown) {
                changedSwitch(binding.vsettingWakeMode.wakeModeSwitch, isChecked)
            }
        }

        moveAdapter = ArrayAdapter.createFromResource(this, R.array.pageMove, R.layout.appsetting_spinner_textview)
        moveAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)

        binding.vsettingPageMove.pageDirectionSpinner.adapter = moveAdapter
        binding.vsettingPageMove.pageDirectionSpinner.onItemSelectedListener = this
        binding.vsettingPageMove.pageDirectionBtn.setOnClickListener{ binding.vsettingPageMove.pageDirectionSpinner.performClick() }

        binding.vsettingSetting.brightnessSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // boolean.isChecked 메서드 실행시 해당 메서드도 같이 실행되는것을 방지
            if (buttonView.isShown) {
                changedSwitch(binding.vsettingSetting.brightnessSwitch, isChecked)
            }
        }

        binding.vsettingViewer.changeScrollView.setOnCheckedChangeListener { buttonView, isChecked ->
            // boolean.isChecked 메서드 실행시 해당 메서드도 같이 실행되는것을 방지
            if (buttonView.isShown) {
                changedSwitch(binding.vsettingViewer.changeScrollView, isChecked)
            }
        }

        binding.vsetting2pageView.table2PageView.setOnCheckedChangeListener { buttonView, isChecked ->
            // boolean.isChecked 메서드 실행시 해당 메서드도 같이 실행되는것을 방지
            if (buttonView.isShown) {
                changedSwitch(binding.vsetting2pageView.table2PageView, isChecked)
            }
        }

        // This runs after the listeners are attached. When the spinners first lay out, they report
        // their preset selection, but changePageEffect and changePageDirection ignore values equal
        // to the stored ones, so nothing is saved and changed is not set.
        initLayout()
    }

    /**
     * The result is RESULT_CANCELED even when settings changed. The viewer is started again
     * instead, and the screen finishes in every case.
     */
    private fun settingClose(){
        if (changed) {
            setResult(Activity.RESULT_CANCELED)
            startActivity(Intent(this, Epub30ViewerActivity::class.java))
        }
        finish()
    }

    override fun onBackPressed() {
        settingClose()
        super.onBackPressed()
    }

    private fun loadPreference() {
        pageEffect = pref.nextPageEffect
        isViewBrightControlOnTouch = pref.isViewBrightControlOnTouch
        isPageMoveOnVolumeKey = pref.isPageMoveOnVolumeKey
        isWakeMode = pref.isWakeMode
        pageDirection = pref.pageDirection
        isScrollView = pref.isScrollView
        isTwoPageViewOnTabletMode = pref.isTwoPageViewOnTabletMode
    }

    private fun initLayout() {
        // These indices must follow the order of page_effect_array and match the mapping in
        // onItemSelected; both list SPLASH_APPEAR, SLIDE and NONE as 0, 1 and 2.
        when (pageEffect) {
            NextPageEffect.SPLASH_APPEAR -> binding.vsettingPageEffect.changePageEffect.setSelection(0)
            NextPageEffect.SLIDE -> binding.vsettingPageEffect.changePageEffect.setSelection(1)
            NextPageEffect.NONE -> binding.vsettingPageEffect.changePageEffect.setSelection(2)
        }

        binding.vsettingVolumekey.volumeKeySwitch.isChecked = isPageMoveOnVolumeKey
        binding.vsettingWakeMode.wakeModeSwitch.isChecked = isWakeMode
        // The stored direction is used directly as an index, so it has to fall within the size of
        // the pageMove array.
        binding.vsettingPageMove.pageDirectionSpinner.setSelection(pageDirection)
        binding.vsettingSetting.brightnessSwitch.isChecked = isViewBrightControlOnTouch
        binding.vsettingViewer.changeScrollView.isChecked = isScrollView
        binding.vsetting2pageView.table2PageView.isChecked = isTwoPageViewOnTabletMode

        changeAddInfo()

        // With no EPUB document loaded, the scroll and two-page rows are hidden and the dimming
        // step is skipped. On a phone, the scroll row gets a different description and the
        // two-page row is hidden.
        if (BookPlayer.instance.epubDocument == null) {
            binding.vsettingViewer.scrollViewLayout.visibility = View.GONE
            binding.vsetting2pageView.epubTablet2page.visibility = View.GONE
        } else {
            changeScrollView()
            if (!BookPlayer.isTablet()) {
                binding.vsettingViewer.changeScrollViewText.text = getString(R.string.epub_scroll_desc)
                binding.vsetting2pageView.epubTablet2page.visibility = View.GONE
            }
        }
    }

    /**
     * Builds "left / right" from two codes, 1 to 4. For example, left 1 and right 3 give the
     * chapter_name string, " / ", then the current_time string. Any other code adds nothing, so
     * left 0 and right 2 give " / " followed by the page_info string.
     */
    private fun changeAddInfo() {
        var info = ""
        when (pref.viewerAddInfoLeft) {
            1 -> info += getString(R.string.chapter_name)
            2 -> info += getString(R.string.page_info)
            3 -> info += getString(R.string.current_time)
            4 -> info += getString(R.string.add_info_none)
        }
        info += " / "
        when (pref.viewerAddInfoRight) {
            1 -> info += getString(R.string.chapter_name)
            2 -> info += getString(R.string.page_info)
            3 -> info += getString(R.string.current_time)
            4 -> info += getString(R.string.add_info_none)
        }
        binding.vsettingAddInfo.addInfoText.text = info
    }

    private fun changePageEffect(code: NextPageEffect){
        // Enum constants are singletons, so comparing by identity acts as equality here. An
        // unchanged effect is not saved again.
        if (pageEffect !== code) {
            pageEffect = code
            pref.nextPageEffect = pageEffect
            pref.save()
        }
    }

    private fun changePageDirection(position: Int){
        // This guard turns the initial layout callback into a no-op, as described in onCreate.
        if (pageDirection != position) {
            changed = true
            pageDirection = position
            pref.pageDirection = pageDirection
            pref.save()
        }
    }

    /**
     * Positions outside 0 to 2 on the effect spinner are ignored. Any position on the direction
     * spinner is passed on unchanged.
     */
    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (adapterView === binding.vsettingPageEffect.changePageEffect) {
            when (position) {
                0 -> changePageEffect(NextPageEffect.SPLASH_APPEAR)
                1 -> changePageEffect(NextPageEffect.SLIDE)
                2 -> changePageEffect(NextPageEffect.NONE)
            }
        } else if (adapterView === binding.vsettingPageMove.pageDirectionSpinner) {
            changePageDirection(position)
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {}

    /**
     * The CLEAR_TOP and SINGLE_TOP flags reuse an EpubAddInfoActivity already on top of the task
     * instead of stacking a new one. Request code 1 is the one onActivityResult checks.
     */
    private fun openAddInfoPage() {
        run {
            val i = Intent(this, EpubAddInfoActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(i, 1)
            overridePendingTransition(R.anim.push_left_in, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            // Only result 13 counts as a change. It refreshes the label and tells the running
            // viewer activity, if there is one, to recheck its add-info layout.
            if (resultCode == 13) {
                changed = true
                changeAddInfo()
                BookPlayer.instance.getEpub30ViewerActivity()?.setCheckAddInfoLayout(true)
            }
        }
    }

    /**
     * The when matches switches by equality against the bound views. pref.save runs after every
     * branch, even if no branch matched.
     */
    private fun changedSwitch(vv: SwitchCompat, isChecked: Boolean) {
        when (vv) {
            binding.vsettingSetting.brightnessSwitch -> {
                isViewBrightControlOnTouch = isChecked
                pref.isViewBrightControlOnTouch = isViewBrightControlOnTouch
            }
            binding.vsettingVolumekey.volumeKeySwitch -> {
                isPageMoveOnVolumeKey = isChecked
                pref.isPageMoveOnVolumeKey = isPageMoveOnVolumeKey
            }
            binding.vsettingWakeMode.wakeModeSwitch -> {
                isWakeMode = isChecked
                pref.isWakeMode = isWakeMode
            }
            binding.vsettingViewer.changeScrollView -> {
                // Only the scroll-view and two-page switches set changed; the other three switches
                // only save.
                changed = true
                isScrollView = isChecked
                pref.isScrollView = isScrollView
                // This applies the dimming at once so the other controls update with the toggle.
                changeScrollView()
            }
            binding.vsetting2pageView.table2PageView -> {
                changed = true
                isTwoPageViewOnTabletMode = isChecked
                pref.isTwoPageViewOnTabletMode = isTwoPageViewOnTabletMode
            }
        }
        pref.save()
    }

    /**
     * Scroll on switches the listed labels to 0xffe0e0e0, changes the two arrow icons, makes both
     * spinners invisible and disables them along with their buttons, the volume-key, brightness
     * and two-page switches. Scroll off reverses every step, with black text. The wake-mode switch
     * is not touched in either case.
     */
    private fun changeScrollView() {
        if (isScrollView) {
            // The literal is larger than Int.MAX_VALUE, so Kotlin types it as a Long and it needs
            // toInt() to become the signed colour int that setTextColor takes.
            binding.vsettingPageEffect.pageEffectText.setTextColor(0xffe0e0e0.toInt())
            binding.vsettingVolumekey.volumeKeyText.setTextColor(0xffe0e0e0.toInt())
            binding.vsettingPageMove.pageDirectionText.setTextColor(0xffe0e0e0.toInt())
            binding.vsetting2pageView.tablet2pageViewText.setTextColor(0xffe0e0e0.toInt())
            binding.vsettingSetting.brightnessText.setTextColor(0xffe0e0e0.toInt())
            binding.vsettingPageEffect.pageEffectBtn.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.serially_more_icon2))
            binding.vsettingPageMove.pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.serially_more_icon2))
            binding.vsettingPageEffect.changePageEffect.visibility = View.INVISIBLE
            binding.vsettingPageMove.pageDirectionSpinner.visibility = View.INVISIBLE
            binding.vsettingPageEffect.changePageEffect.isEnabled = false
            binding.vsettingPageEffect.changePageEffect.isClickable = false
            binding.vsettingPageEffect.pageEffectBtn.isEnabled = false
            binding.vsettingVolumekey.volumeKeySwitch.isEnabled = false
            binding.vsettingSetting.brightnessSwitch.isEnabled = false
            binding.vsettingPageMove.pageDirectionSpinner.isEnabled = false
            binding.vsettingPageMove.pageDirectionSpinner.isClickable = false
            binding.vsettingPageMove.pageDirectionBtn.isEnabled = false
            binding.vsetting2pageView.table2PageView.isEnabled = false
        } else {
            binding.vsettingPageEffect.pageEffectText.setTextColor(0xff000000.toInt())
            binding.vsettingVolumekey.volumeKeyText.setTextColor(0xff000000.toInt())
            binding.vsettingPageMove.pageDirectionText.setTextColor(0xff000000.toInt())
            binding.vsetting2pageView.tablet2pageViewText.setTextColor(0xff000000.toInt())
            binding.vsettingSetting.brightnessText.setTextColor(0xff000000.toInt())
            binding.vsettingPageEffect.pageEffectBtn.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.serially_more_icon))
            binding.vsettingPageMove.pageDirectionBtn.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.serially_more_icon))
            binding.vsettingPageEffect.changePageEffect.visibility = View.VISIBLE
            binding.vsettingPageMove.pageDirectionSpinner.visibility = View.VISIBLE
            binding.vsettingPageEffect.changePageEffect.isEnabled = true
            binding.vsettingPageEffect.changePageEffect.isClickable = true
            binding.vsettingPageEffect.pageEffectBtn.isEnabled = true
            binding.vsettingVolumekey.volumeKeySwitch.isEnabled = true
            binding.vsettingSetting.brightnessSwitch.isEnabled = true
            binding.vsettingPageMove.pageDirectionSpinner.isEnabled = true
            binding.vsettingPageMove.pageDirectionSpinner.isClickable = true
            binding.vsettingPageMove.pageDirectionBtn.isEnabled = true
            binding.vsetting2pageView.table2PageView.isEnabled = true
        }
    }
}
