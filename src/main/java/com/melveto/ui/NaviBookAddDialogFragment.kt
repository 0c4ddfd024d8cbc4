/*
 * Shows a dialog that adds a new bookshelf (state 1) or renames an existing one (state 2) in the
 * BookShelfActivity that hosts it. The arguments are read as soon as they are set, so state,
 * position and the old title are ready before the view is built. OK checks that the name is not
 * empty and not already used, asking MyLibraryManager. It then hands the change to the activity's
 * naviDrawFragment and dismisses the dialog. On dismiss the drawer's state is cleared, except when
 * renaming.
 */
package com.melveto.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.FragmentNaviAddDialogBinding
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.widget.SafeAlertDialog

class NaviBookAddDialogFragment : DialogFragment() {
    private var _binding: FragmentNaviAddDialogBinding? = null
    private val binding: FragmentNaviAddDialogBinding
        get() = _binding!!

    /**
     * Set in onAttach. The cast throws if the host activity is not a BookShelfActivity.
     */
    private lateinit var bookShelfActivity: BookShelfActivity
    private lateinit var myLibraryManager: MyLibraryManager

    /**
     * position is used only by the rename path, to say which shelf to edit.
     */
    private var position: Int = 0
    private var state: Int = 0
    private var oldTitle: String? = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        bookShelfActivity = context as BookShelfActivity
    }

    /**
     * args must not be null, or !! throws. A missing key gives 0 or null. A state of 0 matches
     * neither branch, so OK does nothing except through Cancel.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        state = args!!.getInt("state")
        position = args.getInt("position")
        oldTitle = args.getString("title")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentNaviAddDialogBinding.inflate(inflater, container, false)
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
        // In rename mode the header text changes, and the field is filled in only when the old
        // title is not empty.
        if (state == 2) {
            binding.bookAddTitle.text = "책장명 수정"
            if (oldTitle != null && oldTitle!!.isNotEmpty()) binding.bookshelfName.setText(
                oldTitle
            )
        }

        dialog!!.setTitle("북큐브내서재")
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.CENTER)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)

        binding.okBtn.setOnClickListener {
            // An empty name shows a warning and returns early, so the dialog stays open for
            // another try.
            if (state == 1) {
                if (binding.bookshelfName.getText().toString().length == 0) {
                    SafeAlertDialog(requireActivity())
                            .setTitle("책장 추가")
                            .setMessage("책장명을 입력 해 주세요.")
                            .setPositiveButton("확인") { dialog: DialogInterface?, which: Int -> }
                            .show()
                    return@setOnClickListener
                }

                val bname = binding.bookshelfName.getText().toString()
                // A shelf is added only when no shelf with that name exists. For example, typing
                // "Novels" when "Novels" already exists shows the duplicate warning instead.
                if (myLibraryManager.getBookshelf(bname) == null) {
                    bookShelfActivity.naviDrawFragment.addBookshelf(bname)
                    this@NaviBookAddDialogFragment.dismiss()
                } else {
                    SafeAlertDialog(requireActivity())
                            .setTitle("책장 추가")
                            .setMessage("동일한 책장명이 있습니다")
                            .setPositiveButton("확인") { dialog: DialogInterface?, which: Int -> }
                            .show()
                }
            } else if (state == 2) {
                if (binding.bookshelfName.getText().toString().length == 0) {
                    SafeAlertDialog(requireActivity())
                            .setTitle("책장 수정")
                            .setMessage("책장명을 입력 해 주세요.")
                            .setPositiveButton("확인") { dialog: DialogInterface?, which: Int -> }
                            .show()
                    return@setOnClickListener
                }

                val bname = binding.bookshelfName.getText().toString()
                // Keeping the old name is allowed, even though getBookshelf would find it. For
                // example, renaming "A" to "A" passes, while "A" to an existing "B" is refused.
                if (bname == oldTitle || myLibraryManager.getBookshelf(bname) == null) {
                    bookShelfActivity.naviDrawFragment.editBookshelf(bname, position)
                    this@NaviBookAddDialogFragment.dismiss()
                } else {
                    SafeAlertDialog(requireActivity())
                            .setTitle("책장 수정")
                            .setMessage("동일한 책장명이 있습니다")
                            .setPositiveButton("확인") { dialog: DialogInterface?, which: Int -> }
                            .show()
                }
            }
        }

        binding.cancelBtn.setOnClickListener { this@NaviBookAddDialogFragment.dismiss() }


        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // The size is set in onResume, when the dialog window exists, so it overrides the layout's
        // own size.
        val width = resources.getDimensionPixelSize(R.dimen.dialog_popup_width)
        val height = resources.getDimensionPixelSize(R.dimen.dialog_popup_height)
        dialog!!.window!!.setLayout(width, height)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dismissing from rename mode leaves the drawer's state as it is. Every other state,
        // cancel included, calls clearState.
        if (state != 2) bookShelfActivity.naviDrawFragment.clearState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view binding is released with the view. After this, the binding getter throws if it
        // is used.
        _binding = null
    }
}
