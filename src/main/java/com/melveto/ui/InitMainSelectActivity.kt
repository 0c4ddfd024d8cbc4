/*
 * Lets the user pick which of five pages opens first and stores the choice in the shared
 * Preference. Each row's click calls changeCheckBox, which shows only that row's check mark and
 * saves the choice at once; onCreate runs it with the stored value so the saved choice is marked.
 * The OK button records that the setting was confirmed and returns RESULT_OK, and the back button
 * is ignored, so OK is the only exit offered here.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityMainSelectBinding

class InitMainSelectActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainSelectBinding
    /**
     * The preference is read when the activity object is built, so BookPlayer must already hold a
     * non-null preference by then.
     */
    private val pref: Preference = BookPlayer.getInstance().preference!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainSelectBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.initSetBookshelf.setOnClickListener { changeCheckBox(INIT_SET_BOOKSHELF) }
        binding.initSetMelveto.setOnClickListener { changeCheckBox(INIT_SET_MELVETO) }
        binding.initSetWebstory.setOnClickListener { changeCheckBox(INIT_SET_WEBSTORY) }
        binding.initSetWebtoon.setOnClickListener { changeCheckBox(INIT_SET_WEBTOON) }
        binding.initSetLibrary.setOnClickListener { changeCheckBox(INIT_SET_LIBRARY) }

        binding.initSetOkbtn.setOnClickListener {
            pref.checkedMainPageSetting = true
            pref.save()
            setResult(RESULT_OK, Intent())
            finish()
        }

        changeCheckBox(pref.initMainPage)
    }

    private fun changeCheckBox(i: Int) {
        // All five marks are hidden first so that at most one stays visible afterwards.
        binding.initSetBookshelfCheckbox.visibility = View.INVISIBLE
        binding.initSetMelvetoCheckbox.visibility = View.INVISIBLE
        binding.initSetWebstoryCheckbox.visibility = View.INVISIBLE
        binding.initSetWebtoonCheckbox.visibility = View.INVISIBLE
        binding.initSetLibraryCheckbox.visibility = View.INVISIBLE

        // A value matching no constant, for example 0, leaves every mark hidden and saves nothing.
        when (i) {
            INIT_SET_BOOKSHELF -> {
                binding.initSetBookshelfCheckbox.visibility = View.VISIBLE
                pref.initMainPage = INIT_SET_BOOKSHELF
                pref.save()
            }
            INIT_SET_MELVETO -> {
                binding.initSetMelvetoCheckbox.visibility = View.VISIBLE
                pref.initMainPage = INIT_SET_MELVETO
                pref.save()
            }
            INIT_SET_WEBSTORY -> {
                binding.initSetWebstoryCheckbox.visibility = View.VISIBLE
                pref.initMainPage = INIT_SET_WEBSTORY
                pref.save()
            }
            INIT_SET_WEBTOON -> {
                binding.initSetWebtoonCheckbox.visibility = View.VISIBLE
                pref.initMainPage = INIT_SET_WEBTOON
                pref.save()
            }
            INIT_SET_LIBRARY -> {
                binding.initSetLibraryCheckbox.visibility = View.VISIBLE
                pref.initMainPage = INIT_SET_LIBRARY
                pref.save()
            }
        }

    }

    override fun onBackPressed() {
        //뒤로가기 버튼 비 활성화
    }

    companion object {
        /**
         * These values are what gets stored in initMainPage, so renumbering one would make a value
         * saved earlier match a different row or none.
         */
        const val INIT_SET_BOOKSHELF = 1
        const val INIT_SET_MELVETO = 2
        const val INIT_SET_WEBSTORY = 3
        const val INIT_SET_WEBTOON = 4
        const val INIT_SET_LIBRARY = 5
    }
}
