/*
 * Settings panel for the EPUB viewer, layered over the reading screen. onCreate takes the shared
 * Preference from the BookPlayer singleton, copies its values into working fields and wires every
 * control. Each handler compares the new value with its field, writes it to the preference, saves,
 * and then either changes this window's brightness or calls viewerRefresh, which applies the
 * change to the open document and notifies the viewer activity. onResume works out the current
 * font, so returning from the font picker updates the label. Picking a different theme saves it
 * and closes the panel with a result code.
 */
package com.melveto.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Font
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityEpubViewerSettingBinding
import com.melveto.booklive.R
import kotlin.math.max
import kotlin.math.min

/**
 * Reacts to spinner selections through onItemSelected; all other controls use lambdas set in
 * onCreate.
 */
class EpubViewerSettingActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var binding: ActivityEpubViewerSettingBinding
    private lateinit var pref: Preference

    /**
     * Resolved in onResume from the font list, falling back to the default EPUB font;
     * viewerRefresh needs it non-null for font changes.
     */
    private var font: Font? = null
    private lateinit var fontList: ArrayList<Font>
    /**
     * Mirrors the spinner position: 0 or 1.
     */
    private var textAlign = 0

    /**
     * Step sizes for the margin levels, copied from BookPlayer; both are used as integer divisors,
     * so they must be non-zero.
     */
    private var marginLeftRightIncrease = 0
    private var marginTopBottomIncrease = 0
    /**
     * Kept in "<n>pt" form, e.g. "12pt"; changeFontLevel parses the number before the last "pt".
     */
    private var fontSize: String? = null
    /**
     * One of the em strings produced by lineHeightString.
     */
    private var lineHeight: String? = null
    /**
     * Fraction of full brightness, 0.01 to 1 once set through the seek bar.
     */
    private var screenBrightness = 0f
    /**
     * Pixel values kept as multiples of the matching increase; the shown level is value / increase
     * + 1.
     */
    private var topBottomMargin = 0
    private var leftRightMargin = 0
    private var isMustUseOnlyThisFont = false
    private var isAutoBrightness = false
    private lateinit var adapter: ArrayAdapter<CharSequence>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpubViewerSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Sizes the placeholder views behind the status and navigation bars and pads the frame so
        // the panel content sits inside the system bars. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.epubViewerSettingFrame) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            binding.statusBarBackground.layoutParams.height = statusBars.top
            // Assigning layoutParams back to the view makes it lay out again with the height
            // changed above.
            binding.statusBarBackground.layoutParams = binding.statusBarBackground.layoutParams

            binding.navigationBarLeft.layoutParams.width = navigationBars.left
            binding.navigationBarLeft.layoutParams = binding.navigationBarLeft.layoutParams

            binding.navigationBarRight.layoutParams.width = navigationBars.right
            binding.navigationBarRight.layoutParams = binding.navigationBarRight.layoutParams

            binding.navigationBarBottom.layoutParams.height = navigationBars.bottom
            binding.navigationBarBottom.layoutParams = binding.navigationBarBottom.layoutParams

            view.setPadding(navigationBars.left, statusBars.top, navigationBars.right, navigationBars.bottom)

            insets
        }
        // loadPreference and initControl read pref, so it has to be assigned first.
        pref = BookPlayer.getInstance().preference!!
        loadPreference()

        marginTopBottomIncrease = BookPlayer.topBottomMarginIncrease
        marginLeftRightIncrease = BookPlayer.leftRightMarginIncrease
        // Taps on the margin views and the top navigation area close the panel.
        binding.top?.setOnClickListener { finish() }
        binding.bottom?.setOnClickListener { finish() }
        binding.left?.setOnClickListener { finish() }
        binding.right?.setOnClickListener { finish() }
        binding.naviTop?.setOnClickListener { finish() }

        // Set Spinner
        adapter = ArrayAdapter.createFromResource(this, R.array.align_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // The isShown check skips saving when initControl sets isChecked during onCreate, before
        // the view is on screen; the seek bar's enabled state still follows.
        binding.viewerBrightness.autoBrightness.setOnCheckedChangeListener { toggleButton, isChecked ->
            binding.viewerBrightness.brightnessProgressBar.isEnabled = !isChecked
            if (toggleButton.isShown) changeAutoBrightness(isChecked)
        }
        // Progress maps to a brightness fraction as progress / 999; see brightness().
        binding.viewerBrightness.brightnessProgressBar.max = 999
        binding.viewerBrightness.brightnessProgressBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same isShown guard: setting progress in initControl must not rewrite the stored
                // brightness.
                if (seekBar.isShown) brightness(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // All eight swatches call changeTheme, which tells them apart by view id.
        binding.viewerBackgroundColor.theme1.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme2.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme3.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme4.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme5.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme6.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme7.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme8.setOnClickListener { v -> changeTheme(v as ImageView) }

        binding.viewerUseForce.useForceFontSizeLineHeightSwitch.setOnCheckedChangeListener { toggleButton, isChecked ->
            if (toggleButton.isShown) changeForceUserSetting(isChecked)
        }
        binding.viewerFontFamily.fontButton.setOnClickListener { fontMenu() }
        binding.viewerFontFamily.fontText.setOnClickListener { fontMenu() }
        // The label is refreshed from fontSize whether or not the size changed, so at a limit it
        // simply shows the same value again.
        binding.viewerFontSize.fontSizeSmallerBtn.setOnClickListener {
            changeFontLevel(-1)
            binding.viewerFontSize.fontSizeTv.text = fontSize
        }
        binding.viewerFontSize.fontSizeLargerBtn.setOnClickListener {
            changeFontLevel(+1)
            binding.viewerFontSize.fontSizeTv.text = fontSize
        }
        binding.viewerLineHeight.lineHeightNarrowBtn.setOnClickListener { changeLineHeight(-1) }
        binding.viewerLineHeight.lineHeightWidelyBtn.setOnClickListener { changeLineHeight(+1) }
        binding.viewerTopBottomMargin.topBottomSmallerBtn.setOnClickListener { changeTopBottom(-1) }
        binding.viewerTopBottomMargin.topBottomLargerBtn.setOnClickListener { changeTopBottom(+1) }
        binding.viewerLeftRightMargin.leftRightSmallerBtn.setOnClickListener { changeLeftRight(-1) }
        binding.viewerLeftRightMargin.leftRightLargerBtn.setOnClickListener { changeLeftRight(+1) }
        binding.viewerAlign.changeAlign.adapter = adapter
        // setSelection in initControl may fire onItemSelected, but textAlign already matches, so
        // nothing is saved.
        binding.viewerAlign.changeAlign.onItemSelectedListener = this
        binding.viewerAlign.gtImg.setOnClickListener { binding.viewerAlign.changeAlign.performClick() }
        // Runs after every listener is attached; the isShown guards keep its programmatic updates
        // from being written back.
        initControl()
    }

    override fun onResume() {
        super.onResume()
        // Font Family
        val appEnvironment = BookPlayer.getInstance().appEnvironment!!
        // The font list is requested with a different argument depending on whether a document is
        // loaded.
        fontList = appEnvironment.getFontList(this, if (BookPlayer.getInstance().epubDocument != null) 3 else 2)
        val originalFont = getString(R.string.original_font)
        val userFontName = pref.fontName
        font = null
        // Finds the entry whose file name matches the saved font name, skipping the entry whose
        // display name is the original-font label. With no match, font stays null and the default
        // font is used.
        for (currFont in fontList) {
            if (currFont.fontName == originalFont) continue
            if (currFont.fileName == userFontName) {
                font = currFont
                break
            }
        }
        if (font == null) {
            font = BookPlayer.getInstance().epubDefaultFont
        }
        // With a loaded document and the CSS font family option on, the label shows the
        // original-font text instead of the resolved font's name.
        if (BookPlayer.getInstance().epubDocument != null) {
            if (pref.isUseCssFontFamily) {
                binding.viewerFontFamily.fontText.text = originalFont
            } else {
                binding.viewerFontFamily.fontText.text = font!!.fontName
            }
        } else {
            binding.viewerFontFamily.fontText.text = font!!.fontName
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {

        // Text Align
        if (parent == binding.viewerAlign.changeAlign) {
            // Position 0 stores alignment 0 and clears the only-this-alignment flag; position 1
            // stores 1 and sets it. Re-selecting the current position does nothing.
            // viewerRefresh(-1) falls into its else branch, so the viewer is only notified; the
            // alignment itself goes through changeTextAlign.
            when (pos) {
                0 -> {
                    if (textAlign != 0) {
                        textAlign = 0
                        pref.textAlign = textAlign
                        pref.isUseOnlyThisTextAlign = false
                        pref.save()
                        val epub3Document = BookPlayer.getInstance().epubDocument
                        epub3Document?.changeTextAlign(textAlign)
                        viewerRefresh(-1)
                    }
                }
                1 -> {
                    if (textAlign != 1) {
                        textAlign = 1
                        pref.textAlign = textAlign
                        pref.isUseOnlyThisTextAlign = true
                        pref.save()
                        val epub3Document = BookPlayer.getInstance().epubDocument
                        epub3Document?.changeTextAlign(textAlign)
                        viewerRefresh(-1)
                    }
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

    /**
     * Both exit paths use the slide-out animation with no enter animation for the screen revealed
     * underneath.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Working copies of the stored values; handlers compare new values against them so unchanged
     * settings are not saved again.
     */
    private fun loadPreference() {
        fontSize = pref.fontSize
        lineHeight = pref.minLineHeight
        isAutoBrightness = pref.isAutoBrithness
        screenBrightness = pref.screenBrightness
        topBottomMargin = pref.topBottomMargin
        leftRightMargin = pref.leftRightMargin
        isMustUseOnlyThisFont = pref.isMustUseOnlyThisFont
        textAlign = pref.textAlign
    }

    private fun initControl() {
        // Converts the stored fraction to seek bar units, e.g. 0.5 * 999 = 499.5, truncated to
        // 499.
        binding.viewerBrightness.brightnessProgressBar.progress = (screenBrightness * binding.viewerBrightness.brightnessProgressBar.max).toInt()
        binding.viewerBrightness.brightnessProgressBar.isEnabled = !isAutoBrightness
        binding.viewerBrightness.autoBrightness.isChecked = isAutoBrightness
        // Highlights the swatch of the saved theme and keeps it for scrolling; any value outside 1
        // to 8 highlights nothing.
        val theme = when (pref.viewerTheme) {
            1 -> {
                binding.viewerBackgroundColor.theme1.setImageResource(R.drawable.viewer_setting_bg1_checked)
                binding.viewerBackgroundColor.theme1
            }
            2 -> {
                binding.viewerBackgroundColor.theme2.setImageResource(R.drawable.viewer_setting_bg2_checked)
                binding.viewerBackgroundColor.theme2
            }
            3 -> {
                binding.viewerBackgroundColor.theme3.setImageResource(R.drawable.viewer_setting_bg3_checked)
                binding.viewerBackgroundColor.theme3
            }
            4 -> {
                binding.viewerBackgroundColor.theme4.setImageResource(R.drawable.viewer_setting_bg4_checked)
                binding.viewerBackgroundColor.theme4
            }
            5 -> {
                binding.viewerBackgroundColor.theme5.setImageResource(R.drawable.viewer_setting_bg5_checked)
                binding.viewerBackgroundColor.theme5
            }
            6 -> {
                binding.viewerBackgroundColor.theme6.setImageResource(R.drawable.viewer_setting_bg6_checked)
                binding.viewerBackgroundColor.theme6
            }
            7 -> {
                binding.viewerBackgroundColor.theme7.setImageResource(R.drawable.viewer_setting_bg7_checked)
                binding.viewerBackgroundColor.theme7
            }
            8 -> {
                binding.viewerBackgroundColor.theme8.setImageResource(R.drawable.viewer_setting_bg8_checked)
                binding.viewerBackgroundColor.theme8
            }
            else -> null
        }
        val v = theme
        // Posted so the scroll runs after layout, when the swatch's left position is known.
        binding.viewerBackgroundColor.themeScrollView.post {
            if (v != null) binding.viewerBackgroundColor.themeScrollView.scrollTo(v.left, 0)
        }
        binding.viewerFontSize.fontSizeTv.text = fontSize
        binding.viewerUseForce.useForceFontSizeLineHeightSwitch.isChecked = isMustUseOnlyThisFont
        binding.viewerLineHeight.lineHeightTv.text = lineHeightLevel().toString()
        // Shows 1-based levels, e.g. margin 40 with increase 10 gives 40 / 10 + 1 = 5.
        binding.viewerTopBottomMargin.topBottomTv.text = (topBottomMargin / marginTopBottomIncrease + 1).toString()
        binding.viewerLeftRightMargin.leftRightTv.text = (leftRightMargin / marginLeftRightIncrease + 1).toString()
        if (textAlign == 0) binding.viewerAlign.changeAlign.setSelection(0) else binding.viewerAlign.changeAlign.setSelection(1)
        val epub3Document = BookPlayer.getInstance().epubDocument
        // Scroll view has no top and bottom margins, so that control is hidden.
        if (epub3Document != null && epub3Document.isScrollView) binding.viewerTopBottomMargin.root.visibility = View.GONE
    }

    private fun brightness(x: Int) {
        // Clamps to [0.01, 1]: progress 0 gives 0.01, progress 999 gives 1.0, progress 50 gives
        // about 0.05.
        screenBrightness = max(0.01f, min(1.0f, x / binding.viewerBrightness.brightnessProgressBar.max.toFloat()))
        pref.screenBrightness = screenBrightness
        pref.save()
        changeScreenBrightness(screenBrightness)
    }

    /**
     * Turning auto on applies the system brightness (0 to 255 scaled to 0 to 1), or -1 if that
     * setting cannot be read. Turning it off restores the saved manual value. The seek bar
     * position is not changed either way.
     */
    private fun changeAutoBrightness(isChecked: Boolean) {
        var brightness: Float
        if (isChecked) {
            brightness = -1f
            try {
                brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0f
            } catch (e: Settings.SettingNotFoundException) {
            }
        } else brightness = screenBrightness
        changeScreenBrightness(brightness)
        isAutoBrightness = isChecked
        pref.isAutoBrithness = isChecked
        pref.save()
    }

    /**
     * Values strictly between -1 and 0.1 keep the window at 0.1 and dim further with a black
     * overlay. The overlay alpha is (13 - int(off * 100)) * 16: 0.01 gives 12 * 16 = 192, 0.05
     * gives 128, 0.09 gives 64. -1 and values of 0.1 or more go straight to the window, where a
     * negative value means no override, and the overlay is hidden.
     */
    private fun changeScreenBrightness(off: Float) {
        val window = this.window
        val layoutParams = window.attributes
        if (off > -1.0f && off < 0.1f) {
            binding.background.visibility = View.VISIBLE
            val alpha = 13 - (off * 100.0f).toInt()
            binding.background.setBackgroundColor(Color.argb(alpha * 16, 0, 0, 0))
            layoutParams.screenBrightness = 0.1f
        } else {
            layoutParams.screenBrightness = off
            binding.background.visibility = View.GONE
        }
        window.attributes = layoutParams
    }

    /**
     * Choosing a different theme saves its colour and index, sets RESULT_THEME_CHANGED for the
     * caller and closes the panel. Tapping the current theme does nothing.
     */
    private fun changeTheme(v: ImageView) {
        when (v.id) {
            R.id.theme1 -> {
                if (pref.viewerTheme != 1) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor1))
                    pref.viewerTheme = 1
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme2 -> {
                if (pref.viewerTheme != 2) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor2))
                    pref.viewerTheme = 2
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme3 -> {
                if (pref.viewerTheme != 3) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor3))
                    pref.viewerTheme = 3
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme4 -> {
                if (pref.viewerTheme != 4) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor4))
                    pref.viewerTheme = 4
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme5 -> {
                if (pref.viewerTheme != 5) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor5))
                    pref.viewerTheme = 5
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme6 -> {
                if (pref.viewerTheme != 6) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor6))
                    pref.viewerTheme = 6
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme7 -> {
                if (pref.viewerTheme != 7) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor7))
                    pref.viewerTheme = 7
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
            R.id.theme8 -> {
                if (pref.viewerTheme != 8) {
                    pref.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerBackgroundColor8))
                    pref.viewerTheme = 8
                    pref.save()
                    setResult(ActivityResult.RESULT_THEME_CHANGED)
                    finish()
                }
            }
        }
    }

    /**
     * Flag 0 takes the font path in viewerRefresh, which passes the inverse of this switch as
     * ignoreUserSetting.
     */
    private fun changeForceUserSetting(isChecked: Boolean) {
        isMustUseOnlyThisFont = isChecked
        pref.isMustUseOnlyThisFont = isMustUseOnlyThisFont
        pref.save()
        viewerRefresh(0)
    }

    /**
     * The choice made there is saved by that screen and picked up here in onResume.
     */
    private fun fontMenu() {
        val intent = Intent(this, EpubFontActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.push_left_in, 0)
    }

    /**
     * Parses the number before the last "pt", steps it, and clamps it with fontSizeString, e.g.
     * "12pt" + 1 gives "13pt". At "40pt" + 1 the clamp returns "40pt", so nothing is saved.
     * fontSize must contain "pt" for the substring to work.
     */
    private fun changeFontLevel(i: Int) {
        val lastPt = fontSize!!.lastIndexOf("pt")
        val tmpFontSizeString = fontSize!!.substring(0, lastPt)
        val temp = tmpFontSizeString.toInt() + i
        val temp2 = fontSizeString(temp)
        if (temp2 != fontSize) {
            fontSize = temp2
            pref.fontSize = fontSize
            pref.save()
            viewerRefresh(1)
        }
    }

    /**
     * Steps the level within 1 to 9, e.g. "1.8em" (level 5) + 1 gives level 6, "2.2em". An unknown
     * stored string counts as level 5.
     */
    private fun changeLineHeight(i: Int) {
        val temp = min(max(lineHeightLevel() + i, 1), 9)
        val temp2 = lineHeightString(temp)
        if (temp2 != lineHeight) {
            lineHeight = temp2
            binding.viewerLineHeight.lineHeightTv.text = "$temp"
            pref.minLineHeight = lineHeight
            pref.save()
            viewerRefresh(1)
        }
    }

    /**
     * Inverse of lineHeightString; any other string, including null, gives level 5.
     */
    private fun lineHeightLevel(): Int {
        when (lineHeight) {
            "1.0em" -> return 1
            "1.2em" -> return 2
            "1.4em" -> return 3
            "1.6em" -> return 4
            "1.8em" -> return 5
            "2.2em" -> return 6
            "2.6em" -> return 7
            "3.0em" -> return 8
            "3.4em" -> return 9
        }
        return 5
    }

    /**
     * Snaps to a whole level from 0 to 8 and stores level * increase, e.g. margin 35 with increase
     * 10 gives 3 + 1 = 4, stored as 40. The label shows level + 1.
     */
    private fun changeTopBottom(i: Int) {
        val temp = min(max(topBottomMargin / marginTopBottomIncrease + i, 0), 8)
        if (topBottomMargin != temp * marginTopBottomIncrease) {
            topBottomMargin = temp * marginTopBottomIncrease
            binding.viewerTopBottomMargin.topBottomTv.text = "" + (temp + 1)
            pref.topBottomMargin = topBottomMargin
            pref.save()
            viewerRefresh(2)
        }
    }

    /**
     * Same stepping as changeTopBottom, applied to the left and right margin.
     */
    private fun changeLeftRight(i: Int) {
        val temp = min(max(leftRightMargin / marginLeftRightIncrease + i, 0), 8)
        if (leftRightMargin != temp * marginLeftRightIncrease) {
            leftRightMargin = temp * marginLeftRightIncrease
            binding.viewerLeftRightMargin.leftRightTv.text = "" + (temp + 1)
            pref.leftRightMargin = leftRightMargin
            pref.save()
            viewerRefresh(2)
        }
    }

    /**
     * Does nothing if no viewer activity is registered. Flags 0 and 1 reapply font, size and line
     * height; 2 resizes the layout from the full-screen and view rectangles, using centerMargin as
     * line space; any other flag only notifies. Every path that gets past the first line ends with
     * settingChanged.
     */
    private fun viewerRefresh(flag: Int) {
        val viewer = BookPlayer.getInstance().epub30ViewerActivity ?: return
        var viewRect = BookPlayer.getInstance().makeViewRect(this, true)
        // Full screen size, passed to changeSize alongside the reduced view rectangle.
        val fullRect = Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y)
        val doc = BookPlayer.getInstance().epubDocument!!
        if (doc.isScrollView) { // 스크롤 보기에서는 위아래 여백 없이 화면 높이 전체 사용
            viewRect = Rect(viewRect.left, 0, viewRect.right, BookPlayer.SCREEN_SIZE.y)
        }
        when (flag) {
            0, 1 -> {
                val strFont = font!!.fileName!!
                val strSize = fontSize!!
                val strLineHeight = lineHeight!!
                val isUseSystemFontFamily = pref.isUseCssFontFamily
                val ignoreUserSetting = !isMustUseOnlyThisFont

                doc.changeFont(strFont, strSize, strLineHeight, isUseSystemFontFamily, ignoreUserSetting)
            }
            2 -> {
                val lineSpace = pref.centerMargin
                doc.changeSize(fullRect, viewRect, lineSpace, BookPlayer.SCREEN_SIZE.y)
            }
            else -> {
            }
        }
        viewer.settingChanged()
    }

    companion object {
        /**
         * Clamps to 9 to 40 points, e.g. 5 gives "9pt" and 50 gives "40pt".
         */
        fun fontSizeString(i: Int): String {
            if (i in 9..40) {
                return "${i}pt"
            } else if (i > 40) {
                return "40pt"
            }
            return "9pt"
        }

        /**
         * Levels outside 1 to 9 give "1.0em", whereas lineHeightLevel maps unknown strings to
         * level 5.
         */
        fun lineHeightString(level: Int): String {
            when (level) {
                1 -> return "1.0em"
                2 -> return "1.2em"
                3 -> return "1.4em"
                4 -> return "1.6em"
                5 -> return "1.8em"
                6 -> return "2.2em"
                7 -> return "2.6em"
                8 -> return "3.0em"
                9 -> return "3.4em"
            }
            return "1.0em"
        }
    }
}
