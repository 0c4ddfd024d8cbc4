/*
 * Lists a book's saved reading marks (bookmarks, highlights and memos), lets the user filter,
 * sort, open and delete them, and opens the PDF or EPUB viewer at a chosen mark. onCreate loads
 * the full set into scrapList, sortScrap orders it in place, and initListLayout has initList copy
 * the subset for the current tab and colour into list, which ScrapAdapter draws. For EPUB books,
 * page numbers are worked out later: calculatePage asks the document for them, and the document's
 * callbacks post setPageInfo through postHandler, which writes page_num into the DTOs and
 * refreshes the rows. Memo and colour screens are started with request code EDIT, and
 * onActivityResult reloads and re-sorts the data while keeping page numbers already worked out.
 * Edit mode adds checkboxes, and onClickedDeleteBtn removes the checked rows from storage, from
 * the open document, from list and from scrapList.
 */
package com.melveto.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.ViewerEnvironment
import com.melveto.bookplayer.databinding.ActivityScrapBinding
import com.melveto.bookplayer.databinding.ScrapItemBinding
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.ScrapInfoCallback
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.widget.SafeAlertDialog

import java.util.Collections
import java.util.Comparator

/**
 * Activity that is also the scrap-page callback of the EPUB document, the click listener of the
 * list and the selection listener of the sort spinner.
 */
class ScrapActivity : AppCompatActivity(), AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener, ScrapInfoCallback {
    private lateinit var binding: ActivityScrapBinding
    /**
     * Taken from BookPlayer in onCreate; at least one of pdfPlayer and epubDocument is non-null
     * after onCreate, or the activity has already finished. Sorting and clicks test pdfPlayer
     * first, while getView tests epubDocument first.
     */
    private var pdfPlayer: PdfPlayer? = null
    private var epubDocument: EpubDocument? = null
    /**
     * Intent extra "book"; passed on to the memo and colour screens and to
     * BookPlayer.uploadReadInfo when an uploaded mark is deleted.
     */
    private var book: DownloadDTO? = null
    /**
     * When book_num is null or empty, scraps are looked up by expire_code and file_code instead of
     * book_num and split_num.
     */
    private var book_num: String? = null
    private var split_num: String? = null
    private var file_type: String? = null
    /**
     * One of SCRAP, BOOKMARK, HIGHLIGHTER_PEN or MEMO; picks the filter that initList applies.
     */
    private var tab = 0
    /**
     * A HIGHLIGHT_* value; only the HIGHLIGHTER_PEN tab filters by it, and changing tabs does not
     * reset it.
     */
    private var selectedHighlightColor = HIGHLIGHT_ALL
    /**
     * Full unfiltered set, sorted in place by sortScrap; its DTOs also cache the page_num values
     * that setPageInfo computes. It can be null when the library manager returns null, and every
     * use is guarded or asserted.
     */
    private var scrapList: ArrayList<ReadInfoDTO>? = null
    /**
     * Filtered rows shown on screen; ScrapAdapter is built over this same instance and getCount
     * reads it, so the list is cleared and refilled in place and never replaced.
     */
    private lateinit var list: ArrayList<ReadInfoDTO>
    private var adapter: ScrapAdapter? = null
    /**
     * NORMAL or EDIT; getView reads it to show checkboxes instead of the popup button.
     */
    private var state = NORMAL
    private lateinit var pref: Preference
    /**
     * Set at the end of onCreate; onItemSelected ignores spinner selections until then.
     */
    private var isInitFinished = false
    /**
     * Total page count for EPUB; 0 means not yet known, and calculatePage runs its work only while
     * it is 0.
     */
    private var totalPage = 0
    /**
     * Created in onCreate, so it runs posted work on the main looper; the document callbacks post
     * their work here instead of running it directly.
     */
    private lateinit var postHandler: Handler
    /**
     * Last select-all state; each press of the select-all button applies the opposite value.
     */
    private var isSelectAll = false
    /**
     * Spinner positions are used directly as SCRAP_SORT_* values, both when restoring
     * pref.scrapSort and in onItemSelected.
     */
    private lateinit var scrapSortAdapter: ArrayAdapter<CharSequence>


    private var expire_code: String? = null
    private var file_code: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScrapBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // BookPlayer.instance and its preference are asserted non-null; the activity throws if
        // either is missing.
        val bookPlayer = BookPlayer.instance!!
        pref = bookPlayer.preference!!
        pdfPlayer = bookPlayer.pdfPlayer
        epubDocument = bookPlayer.epubDocument
        // With neither viewer open there is nothing to list, so it finishes and returns before any
        // view is wired.
        if (pdfPlayer == null && epubDocument == null) {
            finish()
            return
        }

        val intent = intent
        book = intent.getParcelableExtra<DownloadDTO?>("book")
        // getExtras() is asserted non-null, so starting this activity without extras throws.
        book_num = intent.getExtras()!!.getString("book_num")
        split_num = intent.getExtras()!!.getString("split_num")
        file_type = intent.getExtras()!!.getString("file_type")

        expire_code = intent.getExtras()!!.getString("expire_code")
        file_code = intent.getExtras()!!.getString("file_code")

        // Always opens on the all-scraps tab.
        tab = SCRAP
        // The same query choice is repeated in onActivityResult: an empty or missing book_num uses
        // selectScrapListI with expire_code and file_code, otherwise selectScrapList with book_num
        // and split_num; file_type is passed to both.
        scrapList = if (book_num == null || book_num!!.length == 0) {
            BookPlayer.instance!!.myLibraryManager!!
                .selectScrapListI(expire_code, file_code, file_type)
        } else {
            BookPlayer.instance!!.myLibraryManager!!
                .selectScrapList(book_num, split_num, file_type)
        }
        list = ArrayList<ReadInfoDTO>()

        // Tapping any of the four margins around the panel, or the back button, closes the screen.
        binding.top?.setOnClickListener(View.OnClickListener { finish() })
        binding.bottom?.setOnClickListener(View.OnClickListener { finish() })
        binding.left?.setOnClickListener(View.OnClickListener { finish() })
        binding.right?.setOnClickListener(View.OnClickListener { finish() })
        binding.scrapMenu.backBtn?.setOnClickListener(View.OnClickListener { finish() })

        scrapSortAdapter = ArrayAdapter.createFromResource(
            this, R.array.scrap_sort_array,
            R.layout.appsetting_spinner_textview
        )
        scrapSortAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview)

        binding.scrapMenu.scrapSort.adapter = scrapSortAdapter
        binding.scrapMenu.scrapSort.onItemSelectedListener = this
        // Restores the saved order; onItemSelected skips the resulting callback until
        // isInitFinished is set.
        binding.scrapMenu.scrapSort.setSelection(pref.scrapSort)
        binding.scrapMenu.editBtn?.setOnClickListener(View.OnClickListener {
            if (state == NORMAL) {
                changeEditMode()
            } else {
                changeNormalMode()
            }
        })

        // Passes the negation of the current state, so presses alternate between checking and
        // unchecking every row in list.
        binding.scrapBottom.selectAllBtn?.setOnClickListener(View.OnClickListener {
            onClickedSelectAllBtn(!isSelectAll)
        })
        binding.scrapBottom.deleteBtn?.setOnClickListener(View.OnClickListener { onClickedDeleteBtn() })

        // PDF marks get no tab bar, so tab stays SCRAP for them.
        if (pdfPlayer != null) {
            binding.scrapTapLayout.visibility = View.GONE
        }
        binding.scrapTab.allBtn?.setOnClickListener(View.OnClickListener { changedTab(SCRAP) })
        binding.scrapTab.bookmarkBtn?.setOnClickListener(View.OnClickListener { changedTab(BOOKMARK) })
        binding.scrapTab.highlighterPenBtn?.setOnClickListener(View.OnClickListener { changedTab(HIGHLIGHTER_PEN) })
        binding.scrapTab.memoBtn?.setOnClickListener(View.OnClickListener { changedTab(MEMO) })
        // The colour chips only change filtering on the HIGHLIGHTER_PEN tab; initList shows the
        // chip row only there.
        binding.scrapColorTab.scrapColorTabAll?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_ALL
            )
        })
        binding.scrapColorTab.scrapColorTabYellow?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_YELLOW
            )
        })
        binding.scrapColorTab.scrapColorTabRed?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_RED
            )
        })
        binding.scrapColorTab.scrapColorTabGreen?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_GREEN
            )
        })
        binding.scrapColorTab.scrapColorTabBlue?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_BLUE
            )
        })
        binding.scrapColorTab.scrapColorTabUnderLine?.setOnClickListener(View.OnClickListener {
            changedColorTab(
                HIGHLIGHT_UNDERLINE
            )
        })

        // The bottom action bar is shown only in edit mode with a non-empty list.
        binding.scrapBottomLayout.visibility = View.GONE

        postHandler = Handler()
        // Order matters: the callback is registered before calculatePage starts page work;
        // sortScrap runs before initListLayout because initList copies scrapList in its current
        // order; isInitFinished is set last so spinner callbacks then take effect.
        setScrapInfoCallback()
        sortScrap(pref.scrapSort)
        initListLayout()
        calculatePage()
        isInitFinished = true
    }

    /**
     * Rebuilds list for the current tab and colour and syncs the surrounding controls. When the
     * result is empty it hides the list, sort spinner, edit button and bottom bar, shows the empty
     * view and returns before initAdapter, so the adapter is neither created nor notified in that
     * case.
     */
    private fun initListLayout() {
        initList()

        if (list.isEmpty()) {
            binding.scrapList?.visibility = View.GONE
            if (pdfPlayer != null) {
                binding.emptyScrapDesc.visibility = View.GONE
            }
            binding.empty.visibility = View.VISIBLE
            binding.scrapMenu.scrapSort.visibility = View.INVISIBLE
            binding.scrapMenu.editBtn?.visibility = View.INVISIBLE
            binding.scrapBottomLayout.visibility = View.GONE
            return
        }

        binding.empty.visibility = View.INVISIBLE
        // Sorting a single row is pointless, so the spinner is shown only for two or more rows.
        if (list.size > 1) {
            binding.scrapMenu.scrapSort.visibility = View.VISIBLE
        } else {
            binding.scrapMenu.scrapSort.visibility = View.INVISIBLE
        }
        binding.scrapMenu.editBtn?.visibility = View.VISIBLE
        // The empty branch hides the bottom bar, so it is shown again here when rows return while
        // still in edit mode.
        if (state == EDIT) {
            binding.scrapBottomLayout.visibility = View.VISIBLE
        }
        initAdapter()
    }

    /**
     * The first call creates the adapter and click listener; later calls make the list visible
     * again, since the empty branch of initListLayout may have hidden it, and refresh the rows.
     */
    private fun initAdapter() {
        if (adapter == null) {
            adapter = ScrapAdapter(this, R.layout.scrap_item, list)
            binding.scrapList.setAdapter(adapter)
            binding.scrapList.setOnItemClickListener(this)
        } else {
            binding.scrapList?.setVisibility(View.VISIBLE)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Each branch clears list and refills it from scrapList in scrapList's order. info_type 1 goes
     * to BOOKMARK, 2 and 3 to HIGHLIGHTER_PEN, and 3 also to MEMO; a type 3 yellow entry, for
     * example, appears under SCRAP, under HIGHLIGHTER_PEN with ALL or YELLOW selected, and under
     * MEMO.
     */
    private fun initList() {
        when (tab) {
            SCRAP -> {
                list.clear()
                if (scrapList != null) {
                    for (dto in (scrapList)!!) {
                        list.add(dto)
                    }
                }
                binding.scrapColorTab.scrapColorTab.visibility = View.GONE
            }

            BOOKMARK -> {
                list.clear()
                if (scrapList != null) {
                    for (dto in (scrapList)!!) {
                        if (dto.info_type == 1) {
                            list.add(dto)
                        }
                    }
                }
                binding.scrapColorTab.scrapColorTab.visibility = View.GONE
            }

            HIGHLIGHTER_PEN -> {
                list.clear()
                if (scrapList != null) {
                    for (dto in (scrapList)!!) {
                        if (dto.info_type == 2 || dto.info_type == 3) {
                            // Maps the chosen chip to the matching ViewerEnvironment colour;
                            // HIGHLIGHT_ALL keeps every type 2 or 3 entry, whatever its colour.
                            when (selectedHighlightColor) {
                                HIGHLIGHT_ALL -> list.add(dto)
                                HIGHLIGHT_YELLOW -> if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW) {
                                    list.add(dto)
                                }

                                HIGHLIGHT_RED -> if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_RED) {
                                    list.add(dto)
                                }

                                HIGHLIGHT_GREEN -> if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_GREEN) {
                                    list.add(dto)
                                }

                                HIGHLIGHT_BLUE -> if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_BLUE) {
                                    list.add(dto)
                                }

                                HIGHLIGHT_UNDERLINE -> if (dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) {
                                    list.add(dto)
                                }
                            }
                        }
                    }
                }
                binding.scrapColorTab.scrapColorTab.visibility = View.VISIBLE
            }

            MEMO -> {
                list.clear()
                if (scrapList != null) {
                    for (dto in (scrapList)!!) {
                        if (dto.info_type == 3) {
                            list.add(dto)
                        }
                    }
                }
                binding.scrapColorTab.scrapColorTab.visibility = View.GONE
            }
        }
    }

    /**
     * A configuration change invalidates the computed EPUB pages: pending posted work is dropped,
     * and totalPage and every page_num go back to 0, so rows show the calculating placeholder.
     * Because totalPage is 0 again, the next calculatePage call, such as the one posted by
     * onFinishedCalcTotalPage, recomputes everything.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        postHandler.removeCallbacksAndMessages(null)
        totalPage = 0
        if (scrapList != null) {
            for (dto in (scrapList)!!) {
                dto.page_num = 0
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only EPUB documents report scrap pages, and those reports reach this activity through
     * onFinishedCalcTotalPage and onFinishedCalcScrapPage.
     */
    private fun setScrapInfoCallback() {
        if (epubDocument != null) {
            epubDocument!!.setScrapInfoCallback(this)
        }
    }

    /**
     * Guard clauses: EPUB only, the document must have finished counting all pages, scrapList must
     * exist, and a non-zero totalPage means the work was already done. In two-page view the total
     * is converted to spreads. Scrap page numbers are written only by setPageInfo, which runs when
     * the document reports through onFinishedCalcScrapPage.
     */
    @Synchronized
    private fun calculatePage() {
        if (epubDocument == null) return
        if (!epubDocument!!.isCalcAllPage) return
        if (scrapList == null) return
        if (totalPage != 0) return

        totalPage = epubDocument!!.totalPageCount
        if (epubDocument!!.isTwoPageView) {
            totalPage = epubDocument!!.calcPageNumToTwoPageView(totalPage)
        }

        val calculatedList = epubDocument!!.loadedContentsName
        val contentList = ArrayList<String?>()
        // Content files the document has already loaded get their scrap pages computed directly.
        for (i in calculatedList.indices) {
            epubDocument!!.calcScrapPage(calculatedList[i])
        }
        // contents that are not loaded yet are read once each to get their scrap pages
        for (i in scrapList!!.indices) {
            val content = scrapList!!.get(i).content
            // contentList makes sure each unloaded content file is read only once, even when it
            // holds many scraps.
            if (!contentList.contains(content) && !calculatedList.contains(content)) {
                contentList.add(content)
                epubDocument!!.readContent(content)
            }
        }
    }

    /**
     * Fills page_num for scraps that still have 0 by matching ids against the document's list for
     * one content file. The value is the in-content page, plus the pages of all earlier content
     * files, plus 1; for example, a reported page 4 with 120 pages before gives 125, or
     * calcPageNumToTwoPageView(125) in two-page view. Entries already non-zero are skipped, so a
     * repeated report does not add the offset twice.
     */
    @Synchronized
    private fun setPageInfo(content: String?, calculatedList: ArrayList<ReadInfoDTO>?) {
        val contentList = ArrayList<String?>()
        for (i in scrapList!!.indices) {
            if (scrapList!!.get(i).page_num == 0) {
                val id = scrapList!!.get(i).id
                for (j in calculatedList!!.indices) {
                    if (id == calculatedList.get(j).id) {
                        // Only used to record that at least one scrap matched, so the rows are
                        // refreshed only when something changed.
                        contentList.add(content)

                        scrapList!!.get(i).page_num = calculatedList.get(j).page_num

                        val sumPageCount = epubDocument!!.sumPageCountBefore(
                            scrapList!!.get(i).content!!
                        )
                        scrapList!!.get(i).page_num =
                            scrapList!!.get(i).page_num + sumPageCount

                        val value: Int
                        if (epubDocument!!.isTwoPageView) {
                            value = epubDocument!!.calcPageNumToTwoPageView(
                                scrapList!!.get(i).page_num + 1
                            )
                            scrapList!!.get(i).page_num = value
                        } else {
                            value = scrapList!!.get(i).page_num + 1
                            scrapList!!.get(i).page_num = value
                        }
                    }
                }
            }
        }

        if (contentList.size > 0) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Both callbacks only post work to postHandler, so the list is touched only from the main
     * looper and calls are serialized with other UI work; a finished total count lets
     * calculatePage pass its isCalcAllPage guard.
     */
    override fun onFinishedCalcTotalPage() {
        postHandler.post(Runnable { this.calculatePage() })
    }

    override fun onFinishedCalcScrapPage(content: String?, scrapList: ArrayList<ReadInfoDTO>?) {
        postHandler.post(Runnable { setPageInfo(content, scrapList) })
    }

    /**
     * Stores the chosen order in pref without saving it (onItemSelected saves) and sorts scrapList
     * in place. It leaves list as it was, so callers must run initListLayout afterwards, and an
     * unknown order value does nothing.
     */
    private fun sortScrap(order: Int) {
        if (scrapList != null) {
            when (order) {
                SCRAP_SORT_NEW -> {
                    pref.scrapSort = SCRAP_SORT_NEW
                    Collections.sort(scrapList, DescendingDate())
                }

                SCRAP_SORT_OLD -> {
                    pref.scrapSort = SCRAP_SORT_OLD
                    Collections.sort(scrapList, AscendingDate())
                }

                SCRAP_SORT_PAGE -> {
                    pref.scrapSort = SCRAP_SORT_PAGE
                    if (pdfPlayer != null) {
                        Collections.sort(scrapList, AscendingPdfPage())
                    } else {
                        // EPUB page order needs each scrap's position in the spine: content_order
                        // becomes the index of the spine item whose href equals the scrap's
                        // content. Entries with no matching href keep their previous
                        // content_order, and with no spine the list is left unsorted while pref is
                        // still updated.
                        val spine = epubDocument!!.spine
                        if (spine != null) {
                            val datas = spine.datas
                            for (i in scrapList!!.indices) {
                                val lib_dto = scrapList!!.get(i)
                                for (j in datas.indices) {
                                    if (datas[j].href == lib_dto.content) {
                                        lib_dto.content_order = j
                                    }
                                }
                            }
                            Collections.sort(scrapList, AscendingEpubPage())
                        }
                    }
                }
            }
        }
    }

    /**
     * The spinner position is used as the sort order, then saved and shown.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        if (isInitFinished) {
            sortScrap(i)
            pref.save()
            initListLayout()
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    /**
     * Rebuilds the rows so checkboxes disappear and popup buttons return.
     */
    private fun changeNormalMode() {
        state = NORMAL
        binding.scrapMenu.editBtn.setText(getString(R.string.edit))
        binding.scrapBottomLayout.visibility = View.GONE
        initListLayout()
    }

    /**
     * Only refreshes the rows, since getView reads state. The edit button is visible only when
     * initListLayout found rows, which is also when it has created the adapter.
     */
    private fun changeEditMode() {
        state = EDIT
        binding.scrapMenu.editBtn.setText(getString(R.string.finish))
        binding.scrapBottomLayout.visibility = View.VISIBLE
        adapter!!.notifyDataSetChanged()
    }

    /**
     * The selected tab gets the frame background and white text, and the other three lose the
     * background and take textColor; the list is then rebuilt for the new tab.
     */
    private fun changedTab(tab: Int) {
        this.tab = tab
        when (tab) {
            SCRAP -> {
                binding.scrapTab.allLayout?.setBackgroundResource(R.drawable.scrap_tab_frame)
                binding.scrapTab.allBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.melveto_white
                    )
                )
                binding.scrapTab.bookmarkLayout?.setBackgroundResource(0)
                binding.scrapTab.bookmarkBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.highlighterPenLayout?.setBackgroundResource(0)
                binding.scrapTab.highlighterPenBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.memoLayout?.setBackgroundResource(0)
                binding.scrapTab.memoBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
            }

            BOOKMARK -> {
                binding.scrapTab.allLayout?.setBackgroundResource(0)
                binding.scrapTab.allBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.bookmarkLayout?.setBackgroundResource(R.drawable.scrap_tab_frame)
                binding.scrapTab.bookmarkBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.melveto_white
                    )
                )
                binding.scrapTab.highlighterPenLayout?.setBackgroundResource(0)
                binding.scrapTab.highlighterPenBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.memoLayout?.setBackgroundResource(0)
                binding.scrapTab.memoBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
            }

            HIGHLIGHTER_PEN -> {
                binding.scrapTab.allLayout?.setBackgroundResource(0)
                binding.scrapTab.allBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.bookmarkLayout?.setBackgroundResource(0)
                binding.scrapTab.bookmarkBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.highlighterPenLayout?.setBackgroundResource(R.drawable.scrap_tab_frame)
                binding.scrapTab.highlighterPenBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.melveto_white
                    )
                )
                binding.scrapTab.memoLayout?.setBackgroundResource(0)
                binding.scrapTab.memoBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
            }

            MEMO -> {
                binding.scrapTab.allLayout?.setBackgroundResource(0)
                binding.scrapTab.allBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.bookmarkLayout?.setBackgroundResource(0)
                binding.scrapTab.bookmarkBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.highlighterPenLayout?.setBackgroundResource(0)
                binding.scrapTab.highlighterPenBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.textColor
                    )
                )
                binding.scrapTab.memoLayout?.setBackgroundResource(R.drawable.scrap_tab_frame)
                binding.scrapTab.memoBtn?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.melveto_white
                    )
                )
            }
        }
        initListLayout()
    }

    /**
     * Every chip is first reset to its default selector, then only the chosen one gets its active
     * look and becomes selectedHighlightColor. An unknown value leaves all chips in the default
     * look and the old filter in place before the rebuild.
     */
    private fun changedColorTab(color: Int) {
        binding.scrapColorTab.scrapColorTabAll
            .setTextColor(
                ContextCompat.getColorStateList(
                    this,
                    R.color.selector_scrap_color_tab_all
                )
            )
        binding.scrapColorTab.scrapColorTabYellow
            .setImageResource(R.drawable.selector_scrap_color_yellow)
        binding.scrapColorTab.scrapColorTabRed
            .setImageResource(R.drawable.selector_scrap_color_red)
        binding.scrapColorTab.scrapColorTabGreen
            .setImageResource(R.drawable.selector_scrap_color_green)
        binding.scrapColorTab.scrapColorTabBlue
            .setImageResource(R.drawable.selector_scrap_color_blue)
        binding.scrapColorTab.scrapColorTabUnderLine
            .setImageResource(R.drawable.selector_scrap_color_underline)
        when (color) {
            HIGHLIGHT_ALL -> {
                selectedHighlightColor = HIGHLIGHT_ALL
                binding.scrapColorTab.scrapColorTabAll
                    .setTextColor(
                        ContextCompat.getColorStateList(
                            this,
                            R.color.activate_scrap_color_tab_all
                        )
                    )
            }

            HIGHLIGHT_YELLOW -> {
                selectedHighlightColor = HIGHLIGHT_YELLOW
                binding.scrapColorTab.scrapColorTabYellow
                    .setImageResource(R.drawable.viewer_scrap_color_1_on)
            }

            HIGHLIGHT_RED -> {
                selectedHighlightColor = HIGHLIGHT_RED
                binding.scrapColorTab.scrapColorTabRed
                    .setImageResource(R.drawable.viewer_scrap_color_2_on)
            }

            HIGHLIGHT_GREEN -> {
                selectedHighlightColor = HIGHLIGHT_GREEN
                binding.scrapColorTab.scrapColorTabGreen
                    .setImageResource(R.drawable.viewer_scrap_color_3_on)
            }

            HIGHLIGHT_BLUE -> {
                selectedHighlightColor = HIGHLIGHT_BLUE
                binding.scrapColorTab.scrapColorTabBlue
                    .setImageResource(R.drawable.viewer_scrap_color_4_on)
            }

            HIGHLIGHT_UNDERLINE -> {
                selectedHighlightColor = HIGHLIGHT_UNDERLINE
                binding.scrapColorTab.scrapColorTabUnderLine
                    .setImageResource(R.drawable.viewer_scrap_color_5_on)
            }
        }
        initListLayout()
    }

    /**
     * EDIT is the request code used for the memo and colour screens. Whatever the result code, the
     * scraps are reloaded from storage and re-sorted, because those screens may have changed them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == EDIT) {
            val before_scrapList = scrapList
            scrapList = if (book_num == null || book_num!!.length == 0) {
                BookPlayer.instance!!.myLibraryManager!!
                    .selectScrapListI(expire_code, file_code, file_type)
            } else {
                BookPlayer.instance!!.myLibraryManager!!
                    .selectScrapList(book_num, split_num, file_type)
            }
            sortScrap(pref.scrapSort)
            // keep the page numbers already calculated for the reloaded scraps
            if (scrapList != null) {
                for (dto in (scrapList)!!) {
                    for (before_dto in (before_scrapList)!!) {
                        if (dto.id == before_dto.id) {
                            dto.page_num = before_dto.page_num
                            break
                        }
                    }
                }
            }
            initListLayout()

            // Result code 3 from a child screen makes the EPUB document refresh its highlighter
            // list.
            if (resultCode == 3) {
                epubDocument!!.updateHighlighterPenList()
            }
        }
    }

    /**
     * In NORMAL mode a row click moves the open viewer to the mark (PDF page index from
     * mark_position, EPUB content plus position), starts that viewer and finishes this screen. In
     * EDIT mode it toggles the row's check and redraws it.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
        val dto = adapter!!.getItem(position)
        when (state) {
            NORMAL -> if (pdfPlayer != null) {
                pdfPlayer!!.loadPage(dto!!.mark_position.toInt())
                this.startActivity(
                    Intent(this, PdfViewerActivity::class.java)
                )
                finish()
            } else {
                epubDocument!!.loadObject(dto!!.content, dto.mark_position)
                this.startActivity(
                    Intent(this, Epub30ViewerActivity::class.java)
                )
                finish()
            }

            EDIT -> {
                dto!!.isChecked = !dto.isChecked
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Affects only rows in list, the current tab and colour, and not entries of scrapList that are
     * filtered out.
     */
    private fun onClickedSelectAllBtn(isSelectAll: Boolean) {
        for (dto in list) {
            dto.isChecked = isSelectAll
        }
        this.isSelectAll = isSelectAll
        adapter!!.notifyDataSetChanged()
    }

    /**
     * getView stores each row's DTO in its checkbox tag, so a box click copies the box's new state
     * onto that DTO; the box already shows it, so no refresh is needed.
     */
    private fun changeChecked(vv: View) {
        val checkBox = vv as CheckBox
        val dto = checkBox.getTag() as ReadInfoDTO?
        dto!!.isChecked = checkBox.isChecked
    }

    /**
     * Deletes every checked row in list. Marks never uploaded are removed from storage; uploaded
     * ones are flagged isDeleted, updated and sent through uploadReadInfo. EPUB highlights are
     * also removed from the open document by content and position range, and if any bookmark
     * (info_type 1) was deleted, the open viewer updates its bookmarks once after the loop.
     */
    fun onClickedDeleteBtn() {
        if (!list.isEmpty()) {
            val myLibraryManager = BookPlayer.instance!!.myLibraryManager!!
            val deleteArrayList = ArrayList<ReadInfoDTO>()

            var isDeletedAtList = false
            for (dto in list) {
                if (dto.isChecked) {
                    if (!dto.isUploaded) {
                        myLibraryManager.deleteReadInfo(dto)
                    } else {
                        dto.isDeleted = true
                        myLibraryManager.updateReadInfoDeleted(dto)
                        BookPlayer.uploadReadInfo(book, dto.id)
                    }
                    deleteArrayList.add(dto)

                    if (dto.content != null && epubDocument != null) {
                        epubDocument!!.removeScrap(
                            dto.content!!,
                            dto.mark_position,
                            dto.mark_position_end
                        )
                    }

                    if (dto.info_type == 1) {
                        isDeletedAtList = true
                    }
                }
            }

            if (isDeletedAtList) {
                if (epubDocument != null) {
                    epubDocument!!.changeBookmark()
                } else if (pdfPlayer != null) {
                    pdfPlayer!!.changeBookmark()
                }
            }

            // Rows are collected in deleteArrayList and removed only after the loop, because
            // removing from list while a for loop iterates over it would throw
            // ConcurrentModificationException. Each id is then removed once from list and once
            // from scrapList.
            for (dto in deleteArrayList) {
                for (i in list.indices) {
                    val deleteDTO = list.get(i)
                    if (dto.id == deleteDTO.id) {
                        list.removeAt(i)
                        break
                    }
                }

                for (i in scrapList!!.indices) {
                    val deleteDTO = scrapList!!.get(i)
                    if (dto.id == deleteDTO.id) {
                        scrapList!!.removeAt(i)
                        break
                    }
                }
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Inner adapter that reads the activity's list, state, totalPage, book and viewers directly,
     * so it must be refreshed after any of them change.
     */
    private inner class ScrapAdapter(
        context: Context,
        private val resource: Int,
        objects: ArrayList<ReadInfoDTO>
    ) : ArrayAdapter<ReadInfoDTO>(context, resource, objects) {
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        override fun getCount(): Int {
            return list.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var binding: ScrapItemBinding
            var scrapView: View
            var holder: ScrapViewHolder

            // New rows are inflated with a fresh holder in the root's tag; recycled rows are
            // rebound and keep their holder. Because rows are reused, every listener, tag and
            // visibility below is set again on each call.
            if (convertView == null) {
                binding = ScrapItemBinding.inflate(inflater, parent, false)
                scrapView = binding.root
                holder = ScrapViewHolder()
                (scrapView as RelativeLayout?)!!.tag = holder
            } else {
                binding = ScrapItemBinding.bind(convertView)
                scrapView = convertView
                holder = scrapView.tag as ScrapViewHolder
            }
            // Records which position this row view now shows.
            holder.holderPosition = position

            val dto = list.get(position)

            // In edit mode the box shows the DTO's stored check state.
            if (state == EDIT) {
                binding.checkBox.isChecked = dto.isChecked
                binding.checkBox.visibility = View.VISIBLE
            } else {
                binding.checkBox.visibility = View.GONE
            }
            binding.checkBox.tag = dto
            binding.checkBox.setOnClickListener { vv: View? -> changeChecked(vv!!) }

            // The memo area opens MemoActivity for this row, with the result handled in
            // onActivityResult under EDIT.
            binding.memo.setOnClickListener { view: View? ->
                val memoPopupIntent =
                    Intent(this@ScrapActivity, MemoActivity::class.java)
                memoPopupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                memoPopupIntent.putExtra("book", book as Parcelable?)
                memoPopupIntent.putExtra("readInfoDTO", dto as Parcelable)
                startActivityForResult(memoPopupIntent, EDIT)
            }

            // In edit mode the popup is hidden and the memo area ignores taps, so a tap only
            // toggles the check.
            if (state == EDIT) {
                binding.popup.visibility = View.GONE
                binding.memo.isClickable = false
            } else {
                binding.popup.visibility = View.VISIBLE
                binding.memo.isClickable = true
            }
            // Menu item 1 (delete) is always added. Types 2 and 3 also get item 2 (change colour)
            // and item 3, labelled add or modify memo, which opens MemoActivity in both cases;
            // bookmarks get only delete.
            binding.popup.setOnClickListener { view: View? ->
                val popup = PopupMenu(
                    this@ScrapActivity, binding.popup!!
                )
                popup.getMenu().add(
                    Menu.NONE, 1, 1, getString(R.string.scrap_row_delete)
                )
                when (dto.info_type) {
                    2 -> {
                        popup.getMenu()
                            .add(
                                Menu.NONE, 2, 2,
                                getString(R.string.change_highlight_color)
                            )
                        popup.getMenu()
                            .add(Menu.NONE, 3, 3, getString(R.string.add_memo))
                    }

                    3 -> {
                        popup.getMenu()
                            .add(
                                Menu.NONE, 2, 2,
                                getString(R.string.change_highlight_color)
                            )
                        popup.getMenu()
                            .add(
                                Menu.NONE, 3, 3,
                                getString(R.string.modify_memo)
                            )
                    }
                }
                popup.show()
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            // Confirming marks this row checked and runs the bulk delete, which
                            // removes every row in list that is checked at that moment, this one
                            // included.
                            1 -> SafeAlertDialog(
                                this@ScrapActivity
                            )
                                .setTitle(getString(R.string.scrap_delete_popup_title))
                                .setMessage(getString(R.string.scrap_delete_popup_message))
                                .setPositiveButton(
                                    getString(com.radaee.viewlib.R.string.confirm)
                                ) { dialog, which ->
                                    dto.isChecked = true
                                    onClickedDeleteBtn()
                                }
                                .setNegativeButton(
                                    getString(R.string.cancel)
                                ) { dialog, which -> }
                                .show()

                            // Opens the colour chooser for this mark under request code EDIT, so
                            // onActivityResult reloads afterwards.
                            2 -> {
                                val highlightColorListIntent =
                                    Intent(this@ScrapActivity, ScrapColorDialogActivity::class.java)
                                highlightColorListIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                                highlightColorListIntent.putExtra("book", book as Parcelable?)
                                highlightColorListIntent.putExtra("readInfoDTO", dto as Parcelable)
                                startActivityForResult(highlightColorListIntent, EDIT)
                            }

                            3 -> {
                                val memoPopupIntent =
                                    Intent(this@ScrapActivity, MemoActivity::class.java)
                                memoPopupIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                                memoPopupIntent.putExtra("book", book as Parcelable?)
                                memoPopupIntent.putExtra("readInfoDTO", dto as Parcelable)
                                startActivityForResult(memoPopupIntent, EDIT)
                            }
                        }
                        return false
                    }
                })
            }

            // The memo block is hidden by default and the icon follows the highlight colour; a
            // bookmark then overrides the icon, and a memo shows its text.
            binding.memo.visibility = View.GONE
            if ((dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW)) {
                binding.highlighterPen
                    .setImageResource(R.drawable.viewer_scrap_color_1)
            } else if ((dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_RED)) {
                binding.highlighterPen.setImageResource(R.drawable.viewer_scrap_color_2)
            } else if ((dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_GREEN)) {
                binding.highlighterPen
                    .setImageResource(R.drawable.viewer_scrap_color_3)
            } else if ((dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_BLUE)) {
                binding.highlighterPen
                    .setImageResource(R.drawable.viewer_scrap_color_4)
            } else if ((dto.color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE)) {
                binding.highlighterPen
                    .setImageResource(R.drawable.viewer_scrap_color_5)
            }
            when (dto.info_type) {
                1 -> binding.highlighterPen.setImageResource(R.drawable.scrap_bookmark)
                3 -> {
                    binding.memo.visibility = View.VISIBLE
                    binding.memoText.setText(dto.memo)
                }
            }

            // EPUB rows show a blinking placeholder until both page_num and totalPage are known,
            // then "page/total (percent%)" with the page capped at the total, so page_num 130 with
            // totalPage 120 shows 120/120. PDF rows use mark_position plus one over
            // pdfPlayer.pageCount. Any other case shows mark_progress truncated to an integer,
            // e.g. 42.7 gives 42%.
            var page: String?
            if (epubDocument != null) {
                if (dto.page_num == 0 || totalPage == 0) {
                    page = getString(R.string.calculating_scrap_page)
                    binding.page
                        .setAnimation(
                            AnimationUtils.loadAnimation(
                                getContext(), R.anim.blink
                            )
                        )
                } else {
                    val percent = BookPlayer
                        .amendBookPercentage(dto.page_num, totalPage)
                        .toInt().toString()
                    page = (dto.page_num.coerceAtMost(totalPage)).toString() + "/" + totalPage +
                            " (" + percent + "%)"
                    binding.page.setAnimation(null)
                }
            } else if (pdfPlayer != null) {
                val percent = BookPlayer
                    .amendBookPercentage((dto.mark_position.toInt() + 1), pdfPlayer!!.pageCount)
                    .toInt().toString()

                page =
                    (dto.mark_position + 1).toString() + "/" + pdfPlayer!!.pageCount + " (" + percent + "%)"
            } else {
                page = (dto.mark_progress!!.toFloat().toInt().toString()) + "%"
            }
            binding.page.setText(page)

            binding.date.setText(dto.mark_time)

            // The thumbnail is hidden for both formats; only EPUB shows the marked text.
            if (epubDocument != null) {
                binding.thumbnail.visibility = View.GONE
                binding.str.setText(dto.mark_string)
            } else {
                binding.thumbnail.visibility = View.GONE
                binding.str.setText("")
            }

            // Text already ending in a newline gets no bottom padding; otherwise 8 dp is converted
            // to pixels with rounding, e.g. density 2.0 gives 16.5, which truncates to 16 px.
            if (binding.str.visibility == View.VISIBLE) {
                if ((binding.str.text.toString())
                        .endsWith("\n")
                ) {
                    binding.str.setPadding(0, 0, 0, 0)
                } else {
                    val padding =
                        (8f * resources.displayMetrics.density + 0.5f).toInt()
                    binding.str.setPadding(0, 0, 0, padding)
                }
            }

            return scrapView
        }
    }

    /**
     * Holds the position a row view last showed, stored in the row's tag.
     */
    private class ScrapViewHolder {
        var holderPosition: Int = 0
    }

    /**
     * Oldest first by mark_time's natural compareTo; a null mark_time throws.
     */
    private inner class AscendingDate : Comparator<ReadInfoDTO> {
        override fun compare(r1: ReadInfoDTO, r2: ReadInfoDTO): Int {
            return r1.mark_time!!.compareTo(r2.mark_time!!)
        }
    }

    /**
     * Operands swapped, so the newest come first.
     */
    private inner class DescendingDate : Comparator<ReadInfoDTO> {
        override fun compare(r1: ReadInfoDTO, r2: ReadInfoDTO): Int {
            return r2.mark_time!!.compareTo(r1.mark_time!!)
        }
    }

    /**
     * Spine order first, using the content_order filled in by sortScrap, then mark_position as an
     * Int within the same content file; for example, order 1 position 50 sorts before order 3
     * position 2.
     */
    private inner class AscendingEpubPage : Comparator<ReadInfoDTO> {
        override fun compare(r1: ReadInfoDTO, r2: ReadInfoDTO): Int {
            if (r1.content_order < r2.content_order) {
                return -1
            } else if (r1.content_order > r2.content_order) {
                return 1
            }

            return r1.mark_position.toInt().compareTo(r2.mark_position.toInt())
        }
    }

    /**
     * PDF marks sort by mark_position as an Int, the page index also used by onItemClick.
     */
    private inner class AscendingPdfPage : Comparator<ReadInfoDTO> {
        override fun compare(r1: ReadInfoDTO, r2: ReadInfoDTO): Int {
            return r1.mark_position.toInt().compareTo(r2.mark_position.toInt())
        }
    }

    private inner class ThumbnailTask(
        private val position: Int,
        private val markPosition: Int,
        private val itemBinding: ScrapItemBinding,
        private val scrapViewHolder: ScrapViewHolder
    ) : AsyncTask<Void?, Void?, Bitmap?>() {
        override fun onPreExecute() {
            itemBinding.thumbnail.visibility = View.INVISIBLE
        }

        override fun doInBackground(vararg voids: Void?): Bitmap? {
            return pdfPlayer!!.getScrapThumbnailBitmap(markPosition, itemBinding.thumbnail.height)
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            if (scrapViewHolder.holderPosition == position) {
                itemBinding.thumbnail.setImageBitmap(bitmap)
                itemBinding.thumbnail.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Chip identifiers used by changedColorTab and initList, not the colour values stored on
         * the DTOs.
         */
        private const val HIGHLIGHT_ALL = 0
        private const val HIGHLIGHT_YELLOW = 1
        private const val HIGHLIGHT_RED = 2
        private const val HIGHLIGHT_GREEN = 3
        private const val HIGHLIGHT_BLUE = 4
        private const val HIGHLIGHT_UNDERLINE = 5

        /**
         * Used both as the edit-mode value of state and as the request code for child screens.
         */
        const val EDIT: Int = 1

        /**
         * Also the spinner positions and the value stored in pref.scrapSort.
         */
        const val SCRAP_SORT_NEW: Int = 0
        const val SCRAP_SORT_OLD: Int = 1
        const val SCRAP_SORT_PAGE: Int = 2

        /**
         * Shares the value 0 with SCRAP and SCRAP_SORT_NEW, but it belongs to state, not to tab or
         * the sort order.
         */
        const val NORMAL: Int = 0

        const val SCRAP: Int = 0
        const val BOOKMARK: Int = 1
        const val HIGHLIGHTER_PEN: Int = 2
        const val MEMO: Int = 3
    }
}
