/*
 * Shows the bookshelf list in a navigation drawer and drives its add, rename and delete actions.
 * refresh rebuilds the rows from the names given by BookShelfActivity, pairing each added shelf
 * with its BookshelfDTO from MyLibraryManager. Taps and long presses act according to state: in
 * NORMAL a tap switches the shown shelf, and in EDIT a tap opens the rename dialog and a long
 * press asks to delete. Both add and rename go through NaviBookAddDialogFragment. The add, edit
 * and clear methods are public entry points; each ends with refresh.
 */
package com.melveto.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.FragmentNaviDrawBinding
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.BookshelfDTO
import com.melveto.widget.SafeAlertDialog

/**
 * The bookshelf drawer of BookShelfActivity: picks the shown shelf, adds shelves and, in edit
 * mode, renames (tap) or deletes (long press) the added ones. Row 0 is the default shelf, which
 * cannot be renamed or deleted.
 */
class NaviDrawFragment : Fragment() {
    private var _binding: FragmentNaviDrawBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window it throws, which is
     * why refresh and clearState test _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Set by a cast in onAttach, so attaching this fragment to any other activity throws
     * ClassCastException.
     */
    private lateinit var bookShelfActivity: BookShelfActivity
    private lateinit var myLibraryManager: MyLibraryManager
    /**
     * The adapter holds this same list, so refresh clears and refills it in place rather than
     * replacing it.
     */
    private val items = ArrayList<SimpleListItem>()
    private lateinit var adapter: ArrayAdapter<SimpleListItem>
    /**
     * One of NORMAL, ADD or EDIT; ADD lasts while the add dialog is open, until clearState.
     */
    private var state = NORMAL

    override fun onAttach(context: Context) {
        super.onAttach(context)
        bookShelfActivity = context as BookShelfActivity
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNaviDrawBinding.inflate(inflater, container, false)
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, items)
        binding.naviBookshelfList.choiceMode = ListView.CHOICE_MODE_SINGLE
        binding.naviBookshelfList.adapter = adapter
        binding.naviBookshelfList.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            if (state == EDIT) {
                // A single-choice tap has already moved the check mark to the tapped row; refresh
                // puts it back on the shown shelf before the rename dialog opens.
                refresh()
                if (item.isEditable) openAddDialog(2, position, item.text)
            } else {
                bookShelfActivity.changeBookShelf(item.text, 0)
            }
        }
        binding.naviBookshelfList.setOnItemLongClickListener { _, _, position, _ ->
            val item = items[position]
            // The long press is consumed only when it starts a delete; otherwise it is left
            // unhandled.
            if (state == EDIT && item.isDeletable) {
                deleteBookshelf(item)
                true
            } else false
        }
        binding.naviAddBtn.setText(R.string.navi_bookshelf_add)
        binding.naviAddBtn.setOnClickListener {
            state = ADD
            openAddDialog(1, 0, null)
        }
        binding.naviEditBtn.setOnClickListener {
            state = if (state == EDIT) NORMAL else EDIT
            updateEditBtn()
        }
        // The button text must match the starting state before the first refresh fills the list.
        updateEditBtn()
        refresh()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Rebuilds the rows from the database and checks the shelf being shown. */
    fun refresh() {
        // May be reached after the view is gone, for example through clearState, so it quietly
        // does nothing then.
        if (_binding == null) return
        items.clear()
        val current = BookPlayer.instance.preference!!.bookshelfName
        val names = bookShelfActivity.bookshelfNames()
        val count = myLibraryManager.getBookshelfCount().toInt()
        // All shelves are fetched in one page, from offset 0 up to the stored count.
        val shelves = myLibraryManager.getBookshelfList(0, count)
        for ((i, name) in names.withIndex()) {
            // isChecked is true only for the row whose name equals the saved bookshelfName.
            val item = SimpleListItem(i, name, i > 0, null, name == current, false, i > 0)
            // Shelves are matched by name. Row 0 and any name with no matching DTO get a null
            // itemObject, and then rename and delete return early.
            item.itemObject = if (i > 0) shelves.firstOrNull { it.name == name } else null
            items.add(item)
        }
        adapter.notifyDataSetChanged()
        // ListView keeps its own checked positions, so they are set again after the data changed.
        for ((i, item) in items.withIndex()) binding.naviBookshelfList.setItemChecked(i, item.isChecked)
    }

    fun addBookshelf(name: String) {
        myLibraryManager.addBookshelf(name)
        refresh()
    }

    /** Renames the shelf of row position; the shown shelf keeps being shown under its new name. */
    fun editBookshelf(name: String, position: Int) {
        // A stale position or a row without a DTO makes the rename do nothing.
        val dto = items.getOrNull(position)?.itemObject as BookshelfDTO? ?: return
        val pref = BookPlayer.instance.preference!!
        // Compared before the DTO is renamed; afterwards its old name would no longer match the
        // preference.
        val isCurrent = dto.name == pref.bookshelfName
        dto.name = name
        myLibraryManager.updateBookshelf(dto)
        if (isCurrent) {
            // The preference follows the new name, so the refresh below still checks this row and
            // the activity reloads it.
            pref.bookshelfName = name
            pref.save()
            bookShelfActivity.onChangedBookShelfName()
        }
        refresh()
    }

    /** Leaves the add mode after the add dialog closed. */
    fun clearState() {
        state = NORMAL
        // updateEditBtn touches binding, so it is skipped once the view is destroyed; refresh
        // guards itself.
        if (_binding != null) updateEditBtn()
        refresh()
    }

    private fun updateEditBtn() {
        binding.naviEditBtn.setText(if (state == EDIT) R.string.navi_bookshelf_done else R.string.navi_bookshelf_edit)
    }

    /**
     * dialogState 1 adds a shelf and 2 renames the one at position; title is null when adding.
     */
    private fun openAddDialog(dialogState: Int, position: Int, title: String?) {
        val args = Bundle()
        args.putInt("state", dialogState)
        args.putInt("position", position)
        args.putString("title", title)
        val dialog = NaviBookAddDialogFragment()
        dialog.arguments = args
        dialog.show(parentFragmentManager, "naviBookAddDialog")
    }

    /** The shelf's books go back to the default shelf, as MyLibraryManager.deleteBookshelf does. */
    private fun deleteBookshelf(item: SimpleListItem) {
        val dto = item.itemObject as BookshelfDTO? ?: return
        SafeAlertDialog(requireActivity())
            .setTitle(getString(R.string.navi_bookshelf_delete_title))
            .setMessage("<" + item.text + "> " + getString(R.string.navi_bookshelf_delete_message))
            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ ->
                myLibraryManager.deleteBookshelf(dto.id)
                // If the deleted shelf was the one on screen, the activity switches to the default
                // shelf.
                if (item.isChecked) {
                    bookShelfActivity.changeBookShelf(getString(R.string.default_book_shelf), 0)
                }
                refresh()
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .show()
    }

    companion object {
        private const val NORMAL = 0
        private const val ADD = 1
        private const val EDIT = 2
    }
}
