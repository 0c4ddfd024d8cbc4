/*
 * A RecyclerView adapter lists the background images for a share image and sends taps back to
 * ShareImageActivity. Position 0 always opens the custom-background picker. Position 1 shows the
 * custom icon and a long-press delete popup only when backgroundUri is non-empty. The selected
 * position is read from pref.shareImagePosition both when a row is bound and when it is clicked,
 * so the border and the click check follow whatever the activity last stored there.
 */
package com.melveto.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ShareImageBackgroundItemBinding

class ShareImageBackgroundAdapter(private val pref: Preference, private val shareImageActivity: ShareImageActivity, private val backgroundList: ArrayList<Drawable?>, private val backgroundUri: String) :
    RecyclerView.Adapter<ShareImageBackgroundAdapter.BackgroundView>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundView {
        val itemBinding = ShareImageBackgroundItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BackgroundView(itemBinding)
    }

    override fun onBindViewHolder(holder: BackgroundView, position: Int) {
        holder.bindItem(backgroundList[position], position)
    }

    override fun getItemCount(): Int {
        return backgroundList.size
    }

    /**
     * A tap on the position already stored as selected is ignored, which avoids reapplying the
     * same background.
     */
    private fun onListItemClick(position: Int) {
        if (position == 0) {
            shareImageActivity.openCustomBackground()
        } else if (pref.shareImagePosition != position) {
            shareImageActivity.changeBackground(position, false)
        }
    }

    inner class BackgroundView(private val itemBinding: ShareImageBackgroundItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bindItem(listItem: Drawable?, position: Int) {
            itemBinding.shareImageBackgroundImage.setImageDrawable(listItem)
            if (position == 1 && backgroundUri != "") {
                itemBinding.shareImageBackgroundCustomImageIcon.visibility = View.VISIBLE
                itemBinding.shareImageBackgroundImage.setOnLongClickListener {
                    shareImageActivity.popupCustomBackgroundDelete();
                    true
                }
            } else {
                itemBinding.shareImageBackgroundCustomImageIcon.visibility = View.GONE
                // Recycled holders can carry the row-1 listener, so it is cleared here for every
                // other row.
                itemBinding.shareImageBackgroundImage.setOnLongClickListener(null)
            }

            if (position == pref.shareImagePosition) {
                itemBinding.shareImageBackgroundImageBorder.visibility = View.VISIBLE
            } else {
                itemBinding.shareImageBackgroundImageBorder.visibility = View.GONE
            }

            // The click handler captures the bound position, so it becomes stale if the list
            // changes without a rebind.
            itemBinding.shareImageBackgroundImage.setOnClickListener {
                onListItemClick(position)
            }
        }
    }
}
