/*
 * Lets the user pick a theme, background opacity and list size for one home-screen widget
 * instance, and shows each change on a live preview before it is committed. onCreate reads the
 * widget id from the launching intent and loads that widget's saved values from SharedPreferences
 * into the fields. It then wires the buttons and seek bar so that each change updates a field and
 * redraws the preview through changePreviewTheme or changePreviewBackgroundColor. Confirming runs
 * createWidget, which saves the fields, pushes new views to AppWidgetManager and returns RESULT_OK
 * with the id; every other exit keeps the cancelled result set at startup.
 */
package com.melveto.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.ActivityWidgetConfigBinding
import com.melveto.widget.WidgetProvider

class WidgetConfigActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWidgetConfigBinding
    private lateinit var appWidgetManager: AppWidgetManager

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id, and is the suffix of every
     * preference key, so each widget instance keeps its own settings.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * 1 selects the black theme and 2 the white theme, the only two values the click handlers
     * assign.
     */
    private var widgetTheme = 0
    /**
     * Shown on the size counter and kept within 1 to 10 by the down and up buttons, though a
     * stored value is shown as loaded.
     */
    private var listSize = 0
    /**
     * Percentage from 0 to 90, mirrored inversely by the seek bar.
     */
    private var opacity = 0

    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWidgetConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set first so that the back button, the cancel button or an early finish all report a
        // cancelled configuration to the widget host; only createWidget replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED)

        appWidgetManager = AppWidgetManager.getInstance(this)

        val extras = intent.extras
        extras?.let {
            // getInt falls back to INVALID_APPWIDGET_ID when the extra is absent, so a missing
            // extra and missing extras both reach the same check below.
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        pref = getSharedPreferences("WidgetConfig", MODE_PRIVATE)
        // With nothing saved for this id the defaults are theme 1, opacity 35 and list size 5.
        widgetTheme = pref.getInt("widgetTheme:$widgetId", 1)
        opacity = pref.getInt("widgetOpacity:$widgetId", 35)
        listSize = pref.getInt("widgetListSize:$widgetId", 5)

        binding.widgetBackBtn.setOnClickListener { finish() }
        binding.widgetConfigThemeBlack.setOnClickListener {
            widgetTheme = 1
            changePreviewTheme()
        }
        binding.widgetConfigThemeWhite.setOnClickListener {
            widgetTheme = 2
            changePreviewTheme()
        }
        binding.widgetListSizeText.text = listSize.toString()
        binding.widgetListSizeDown.setOnClickListener {
            // At the lower bound of 1 a press does nothing.
            if (listSize > 1) {
                listSize--
                binding.widgetListSizeText.text = listSize.toString()
            }
        }
        binding.widgetListSizeUp.setOnClickListener {
            // At the upper bound of 10 a press does nothing.
            if (listSize < 10) {
                listSize++
                binding.widgetListSizeText.text = listSize.toString()
            }
        }
        binding.widgetOpacityText.text = opacity.toString() + "%"
        // SRC_IN tints the track and thumb with the color while keeping their shapes.
        binding.widgetOpacity.progressDrawable.setColorFilter(
            resources.getColor(R.color.widget_config_seekBar),
            PorterDuff.Mode.SRC_IN
        )
        binding.widgetOpacity.thumb.setColorFilter(
            resources.getColor(R.color.widget_config_seekBar),
            PorterDuff.Mode.SRC_IN
        )
        // The seek bar runs inverted: progress 0 means 90% opacity.
        binding.widgetOpacity.progress = 90 - opacity
        // With max 90 the progress spans 0 to 90, so opacity derived as 90 minus progress spans
        // the same range.
        binding.widgetOpacity.max = 90
        // Attached after the initial progress is set, so restoring the saved value does not fire
        // it; the first preview comes from the changePreviewTheme call at the end of onCreate.
        binding.widgetOpacity.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Example: progress 55 gives opacity 35, the default. Each move repaints the
                // preview background with the current theme color at the new opacity.
                opacity = 90 - progress
                binding.widgetOpacityText.text = opacity.toString() + "%"
                changePreviewBackgroundColor(getWidgetBackgroundColor(widgetTheme))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })


        binding.widgetConfigCancel.setOnClickListener { finish() }
        binding.widgetConfigConfirm.setOnClickListener { createWidget() }

        // Paints the preview once for the loaded theme and opacity, since nothing has drawn it
        // yet.
        changePreviewTheme()
    }

    /**
     * Restyles every preview view for the theme and gives the chosen theme button its selected
     * drawable while the other button is reset to its selector drawable. A value other than 1 or 2
     * matches no branch, so only the background is recolored.
     */
    private fun changePreviewTheme() {
        // The background is colored from the theme and the current opacity field.
        changePreviewBackgroundColor(getWidgetBackgroundColor(widgetTheme))
        when (widgetTheme) {
            1 -> {
                binding.widgetPreviewLogoTitle.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text1
                    )
                )
                binding.widgetPreviewSetting.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_widget_setting1
                    )
                )
                binding.widgetPreviewDividerTop.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_divider_top1
                    )
                )
                binding.widgetPreviewItemThumbnail.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.widget_preview_thumbnail1
                    )
                )
                binding.widgetPreviewItemTitle.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text1
                    )
                )
                binding.widgetPreviewItemAuthor.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text1
                    )
                )
                binding.widgetConfigThemeBlack.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.widget_config_theme_black_selected
                )
                binding.widgetConfigThemeWhite.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.selector_widget_config_theme_white
                )
                binding.widgetPreviewOpacityText.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text1
                    )
                )
            }
            2 -> {
                binding.widgetPreviewLogoTitle.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text2
                    )
                )
                binding.widgetPreviewSetting.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_widget_setting2
                    )
                )
                binding.widgetPreviewDividerTop.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_divider_top2
                    )
                )
                binding.widgetPreviewItemThumbnail.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.widget_preview_thumbnail2
                    )
                )
                binding.widgetPreviewItemTitle.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text2
                    )
                )
                binding.widgetPreviewItemAuthor.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text2
                    )
                )
                binding.widgetConfigThemeBlack.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.selector_widget_config_theme_black
                )
                binding.widgetConfigThemeWhite.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.widget_config_theme_white_selected
                )
                binding.widgetPreviewOpacityText.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.widget_text2
                    )
                )
            }
        }
    }

    private fun changePreviewBackgroundColor(colorCode: String) {
        // Loads the bg_widget layer list and finds the layer with id bg_widget_gradient_drawable;
        // the cast below throws at runtime if that layer is not a GradientDrawable.
        val drawable = resources.getDrawable(R.drawable.bg_widget) as LayerDrawable
        val gradientDrawable = drawable.findDrawableByLayerId(R.id.bg_widget_gradient_drawable)
        (gradientDrawable as GradientDrawable)
            .setColor(BookPlayer.setColorAlpha(opacity, colorCode))

        binding.widgetPreviewBackground.background = drawable as Drawable
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new values.
     */
    private fun saveWidgetConfig() {
        val editor = pref.edit()
        editor.putInt("widgetTheme:$widgetId", widgetTheme)
        editor.putInt("widgetOpacity:$widgetId", opacity)
        editor.putInt("widgetListSize:$widgetId", listSize)
        editor.apply()
    }

    /**
     * Saving comes first so the stored values for this id are current before the widget is
     * redrawn. The views built by WidgetProvider then replace the widget's layout, and
     * notifyAppWidgetViewDataChanged asks the widget_list collection to reload its data.
     */
    private fun createWidget() {
        saveWidgetConfig()
        val views = WidgetProvider.updateWidgetListView(this, widgetId, widgetTheme, opacity)
        appWidgetManager.updateAppWidget(widgetId, views)
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list)

        // The host keeps a newly placed widget only when the result carries RESULT_OK together
        // with the widget id.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    companion object {
        /**
         * Maps a theme number to a hex color string: 1 is black, 2 is white and any other value
         * falls back to black. Because it sits in the companion object, it can be called without
         * an activity instance.
         */
        fun getWidgetBackgroundColor(theme: Int): String {
            return when (theme) {
                1 -> "#000000"

                2 -> "#FFFFFF"

                else -> "#000000"
            }
        }
    }
}
