/*
 * Lets the user change PDF viewer settings, reading the shared Preference once and saving each
 * change back through save() as soon as it is made. Brightness changes apply straight away to this
 * activity's window. A theme tap stores a color and a theme number, then closes the screen with
 * result code 10. The spinners store scale and focus indices. onCreate attaches the listeners
 * before initLayout sets widget values, and the isShown checks keep those first values from being
 * saved again while the views are not yet attached.
 */
package com.melveto.ui

import android.graphics.Color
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

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityPdfViewerSettingBinding

import kotlin.math.max
import kotlin.math.min

class PdfViewerSettingActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var binding: ActivityPdfViewerSettingBinding
    private lateinit var pref: Preference
    /**
     * Cached copies of Preference values, filled by loadPreference; screenBrightness is kept in
     * the 0.0 to 1.0 range that initLayout and brightness use.
     */
    private var isAutoBrightness = false
    private var screenBrightness = 0f
    private var pageScale = 0
    private var pageFocus = 0

    private lateinit var scaleAdapter: ArrayAdapter<CharSequence>
    private lateinit var focusAdapter: ArrayAdapter<CharSequence>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfViewerSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-Edge 인셋 처리
        ViewCompat.setOnApplyWindowInsetsListener(binding.pdfViewerSettingFrame) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            
            // 상태바 배경 높이 조정
            binding.statusBarBackground.apply {
                layoutParams = layoutParams.apply {
                    height = systemBars.top
                }
            }
            
            // 내비게이션 바 배경 조정
            binding.navigationBarLeft.apply {
                layoutParams = layoutParams.apply {
                    width = navigationBars.left
                }
            }
            
            binding.navigationBarRight.apply {
                layoutParams = layoutParams.apply {
                    width = navigationBars.right
                }
            }
            
            binding.navigationBarBottom.apply {
                layoutParams = layoutParams.apply {
                    height = navigationBars.bottom
                }
            }
            
            // 메인 컨테이너 패딩 조정
            v.setPadding(
                navigationBars.left,
                systemBars.top,
                navigationBars.right,
                navigationBars.bottom
            )
            
            insets
        }

        // The !! throws if no preference has been set on BookPlayer.instance before this activity
        // starts.
        pref = BookPlayer.instance.preference!!
        // Must run before initLayout, which reads the cached fields.
        loadPreference()

        // 바깥 영역 클릭 시 종료
        binding.top?.setOnClickListener { finish() }
        binding.bottom?.setOnClickListener { finish() }
        binding.left?.setOnClickListener { finish() }
        binding.right?.setOnClickListener { finish() }
        binding.naviTop.setOnClickListener { finish() }

        // 밝기 조절 설정
        binding.viewerBrightness.autoBrightness.setOnCheckedChangeListener { buttonView, isChecked ->
            binding.viewerBrightness.brightnessProgressBar.isEnabled = !isChecked
            if (buttonView.isShown) changeAutoBrightness(isChecked)
        }
        
        // 밝기 SeekBar 설정
        binding.viewerBrightness.brightnessProgressBar.max = 999
        binding.viewerBrightness.brightnessProgressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This also fires for programmatic progress changes, so the isShown check keeps
                // initLayout's value from being saved again.
                if (seekBar.isShown) brightness(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // 배경 테마 설정
        binding.viewerBackgroundColor.theme1.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme2.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme3.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme4.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme5.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme6.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme7.setOnClickListener { v -> changeTheme(v as ImageView) }
        binding.viewerBackgroundColor.theme8.setOnClickListener { v -> changeTheme(v as ImageView) }

        // 페이지 배율 및 초점 설정
        scaleAdapter = ArrayAdapter.createFromResource(
            this, R.array.scale_array, R.layout.appsetting_spinner_textview
        )
        scaleAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)
        focusAdapter = ArrayAdapter.createFromResource(
            this, R.array.focus_array, R.layout.appsetting_spinner_textview
        )
        focusAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)
        binding.viewerScale.pageScaleSpinner.adapter = scaleAdapter
        binding.viewerScale.pageScaleSpinner.onItemSelectedListener = this
        binding.viewerScale.pageFocusSpinner.adapter = focusAdapter
        binding.viewerScale.pageFocusSpinner.onItemSelectedListener = this
        // The arrow images open their spinner's dropdown.
        binding.viewerScale.gtImg.setOnClickListener { binding.viewerScale.pageScaleSpinner.performClick() }
        binding.viewerScale.gtImg2.setOnClickListener { binding.viewerScale.pageFocusSpinner.performClick() }

        // 레이아웃 초기화
        initLayout()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Exits through finish, including theme choice and margin taps, play push_right_out with no
     * enter animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * The viewer theme is not cached here; initLayout reads it directly from pref.
     */
    private fun loadPreference() {
        isAutoBrightness = pref.isAutoBrithness
        screenBrightness = pref.screenBrightness
        pageScale = pref.pdfPageScale
        pageFocus = pref.pdfPageFocus
    }

    private fun initLayout() {
        // 밝기 설정 - screenBrightness는 0.0부터 1.0까지의 값
        val progress = (screenBrightness * binding.viewerBrightness.brightnessProgressBar.max).toInt()
        binding.viewerBrightness.brightnessProgressBar.progress = progress
        binding.viewerBrightness.brightnessProgressBar.isEnabled = !isAutoBrightness
        binding.viewerBrightness.autoBrightness.isChecked = isAutoBrightness

        // 배경 테마 설정
        val theme = pref.viewerTheme
        // Marks the stored theme's tile with its checked drawable; a value outside 1 to 8 leaves
        // no tile marked and no scroll.
        var themeView: ImageView? = null
        themeView = when (theme) {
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

        val finalThemeView = themeView
        // Posting waits for layout so that the tile's left position is measured before scrolling
        // to it.
        binding.viewerBackgroundColor.themeScrollView.post {
            if (finalThemeView != null) {
                binding.viewerBackgroundColor.themeScrollView.scrollTo(finalThemeView.left, 0)
            }
        }

        // 페이지 배율 설정
        when (pageScale) {
            0 -> binding.viewerScale.pageScaleSpinner.setSelection(0)
            1 -> binding.viewerScale.pageScaleSpinner.setSelection(1)
        }

        // 초점 설정
        when (pageFocus) {
            0 -> binding.viewerScale.pageFocusSpinner.setSelection(0)
            1 -> binding.viewerScale.pageFocusSpinner.setSelection(1)
            2 -> binding.viewerScale.pageFocusSpinner.setSelection(2)
        }
    }

    /**
     * Converts progress to brightness as x / 999, clamped to 0.01–1.0: x = 0 gives 0.01, x = 500
     * gives about 0.5005. It saves the value, then applies it to the window.
     */
    private fun brightness(x: Int) {
        // x는 0부터 999까지의 진행 값을 0.0에서 1.0 범위로 변환
        // 진행값이 0일때는 최소 밝기 값 0.01을 사용
        screenBrightness = max(
            0.01f,
            min(1.0f, x.toFloat() / binding.viewerBrightness.brightnessProgressBar.max)
        )
        pref.screenBrightness = screenBrightness
        pref.save()
        changeScreenBrightness(screenBrightness)
    }

    private fun changeAutoBrightness(isChecked: Boolean) {
        // With auto on, the system brightness (0 to 255) is scaled to 0.0–1.0, so 128 gives about
        // 0.502; if the setting is missing, -1 asks the window to use no brightness override. With
        // auto off, the stored manual value comes back.
        var brightness: Float = if (isChecked) {
            try {
                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0f
            } catch (_: Settings.SettingNotFoundException) {
                -1f // 기본값으로 시스템 밝기 사용
            }
        } else {
            screenBrightness
        }
        // The window is updated before the flag is saved, so the screen reflects the switch even
        // if save is slow.
        changeScreenBrightness(brightness)
        isAutoBrightness = isChecked
        pref.isAutoBrithness = isChecked
        pref.save()
    }

    private fun changeScreenBrightness(screenBrightness: Float) {
        val window = window
        val layoutParams = window.attributes
        
        // 밝기 값 보정 - 너무 어두우면 검은 화면 표시
        if (screenBrightness > -1 && screenBrightness < 0.1f) {
            binding.background.visibility = View.VISIBLE
            // For 0.01, alpha = 13 − 1 = 12 and the overlay alpha is 192; for 0.09, 13 − 9 = 4
            // gives 64, so dimmer settings get a darker overlay.
            val alpha = 13 - (screenBrightness * 100).toInt() // 0.1f 미만일 때 알파값 계산
            binding.background.setBackgroundColor(Color.argb(alpha * 16, 0, 0, 0))
        } else {
            binding.background.visibility = View.GONE
        }
        
        // Keeps the window brightness at 0.1 or higher while the overlay handles darker values; -1
        // and values of 0.1 or above pass through unchanged.
        layoutParams.screenBrightness = if (screenBrightness > -1 && screenBrightness < 0.1f) 0.1f else screenBrightness
        window.attributes = layoutParams
    }

    /**
     * Each branch acts only when the tapped theme differs from the stored one: it stores the
     * theme's color and number, saves, sets result 10 and closes. Tapping the current theme does
     * nothing and the screen stays open.
     */
    private fun changeTheme(v: ImageView) {
        when (v.id) {
            R.id.theme1 -> if (pref.viewerTheme != 1) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor1)
                pref.viewerTheme = 1
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme2 -> if (pref.viewerTheme != 2) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor2)
                pref.viewerTheme = 2
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme3 -> if (pref.viewerTheme != 3) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor3)
                pref.viewerTheme = 3
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme4 -> if (pref.viewerTheme != 4) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor4)
                pref.viewerTheme = 4
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme5 -> if (pref.viewerTheme != 5) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor5)
                pref.viewerTheme = 5
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme6 -> if (pref.viewerTheme != 6) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor6)
                pref.viewerTheme = 6
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme7 -> if (pref.viewerTheme != 7) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor7)
                pref.viewerTheme = 7
                pref.save()
                setResult(10)
                finish()
            }
            R.id.theme8 -> if (pref.viewerTheme != 8) {
                pref.backgroundColor = ContextCompat.getColor(this, R.color.viewerBackgroundColor8)
                pref.viewerTheme = 8
                pref.save()
                setResult(10)
                finish()
            }
        }
    }

    /**
     * The equality check skips a save when the spinner reports the position it already holds, such
     * as the first callback after initLayout's setSelection.
     */
    private fun changePageScale(scale: Int) {
        if (pageScale != scale) {
            pageScale = scale
            pref.pdfPageScale = pageScale
            pref.save()
        }
    }

    /**
     * Same guard as changePageScale, for the focus index 0 to 2.
     */
    private fun changePageFocus(focus: Int) {
        if (pageFocus != focus) {
            pageFocus = focus
            pref.pdfPageFocus = pageFocus
            pref.save()
        }
    }

    /**
     * Spinner positions map one to one onto stored values; positions outside the handled range are
     * ignored.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        when (parent) {
            binding.viewerScale.pageScaleSpinner -> when (pos) {
                0 -> changePageScale(0)
                1 -> changePageScale(1)
            }
            binding.viewerScale.pageFocusSpinner -> when (pos) {
                0 -> changePageFocus(0)
                1 -> changePageFocus(1)
                2 -> changePageFocus(2)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Do nothing
    }
}
