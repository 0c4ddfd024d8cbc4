/*
 * Shows the epub menu buttons and passes each tap to a matching method on the hosting
 * EpubMenuActivity. The host is cast in onAttach, so attaching the fragment to any other activity
 * throws ClassCastException. The binding exists only between onCreateView and onDestroyView.
 */
package com.melveto.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melveto.bookplayer.databinding.NaviEpubMenuBinding

class EpubMenuFragment : Fragment() {
    private var _binding: NaviEpubMenuBinding? = null
    /**
     * Throws if used outside the view lifecycle, when _binding is null.
     */
    private val binding get() = _binding!!

    private var epubMenu: EpubMenuActivity? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        epubMenu = context as EpubMenuActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = NaviEpubMenuBinding.inflate(inflater, container, false)

        binding.tocBtn.setOnClickListener {
            epubMenu!!.tocMenu()
        }

        binding.scrapBtn.setOnClickListener {
            epubMenu!!.scrapMenu()
        }

        binding.reviewBtn.setOnClickListener {
            epubMenu!!.reviewMenu()
        }

        binding.viewerSettingBtn.setOnClickListener {
            epubMenu!!.viewerMenu()
        }

        binding.settingBtn.setOnClickListener {
            epubMenu!!.settingMenu()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from keeping the old view tree after its view is
        // destroyed while the fragment itself stays alive.
        _binding = null
    }
}
