/*
 * Runs a text search over the open book, which is either a PDF through PdfPlayer or an EPUB
 * through EpubDocument, both taken from the BookPlayer singleton. A query from the search bar goes
 * to startSearchThread, and the engine reports each hit through one of the SearchResultCallback
 * methods. Those methods wrap each hit in a SearchResult and post it to the main thread, where it
 * joins list and is drawn by SearchAdapter. Every callback returns searchContinue, so clearing
 * that flag asks the engine to stop. Leaving through back or a tapped result stores the query and
 * results under an IntentDataHolder key in the "search" extra, and loadPreviousSearch restores
 * them on return.
 */
package com.melveto.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.IntentDataHolder
import com.melveto.bookplayer.databinding.ActivitySearchBinding
import com.melveto.bookplayer.databinding.SearchItemBinding
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.SearchContext
import com.melveto.epubreader.SearchResult
import com.melveto.epubreader.SearchResultCallback
import com.melveto.pdfreader.PdfPlayer

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.roundToInt

class SearchActivity : AppCompatActivity(), AdapterView.OnItemClickListener, SearchResultCallback {

    private lateinit var binding: ActivitySearchBinding

    /**
     * The code checks pdfPlayer first everywhere, so a PDF takes precedence and the EPUB paths run
     * only when pdfPlayer is null.
     */
    private var pdfPlayer: PdfPlayer?= null

    /**
     * Created in onCreate, so it posts to the main thread; engine callbacks use it so that list
     * and the views are only touched there.
     */
    private lateinit var postHandler: Handler
    private var epubDocument: EpubDocument? = null
    private var query: String? = null
    /**
     * The same instance is handed to SearchAdapter, so changes show up as soon as
     * notifyDataSetChanged is called.
     */
    private lateinit var list: ArrayList<SearchResult>
    private var searchCtx: SearchContext? = null
    private var searchProcess: SearchProcess? = null
    private var searchThread: Thread? = null
    /**
     * Returned by every result callback, where false tells the engine to stop; onFinishedSearch
     * also reads it to choose between a finished report and just hiding the spinner.
     */
    private var searchContinue = false
    /**
     * Running sum of the per-file page counts that receiveResult gets with page == -1; it is the
     * base for book-wide page numbers and the divisor for percentages.
     */
    private var totalPageCount = 0
    /**
     * Set only when a search finishes without being stopped; with an unchanged query it makes a
     * repeated submit do nothing.
     */
    private var isSearchOk = false
    private var adapter: SearchAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        postHandler = Handler()
        pdfPlayer = BookPlayer.getInstance().pdfPlayer
        epubDocument = BookPlayer.getInstance().epubDocument

        // With neither document open there is nothing to search.
        if (pdfPlayer == null) {
            if (epubDocument == null) {
                finish()
                return
            }
        }

        list = ArrayList()
        val intent = intent
        if (intent != null) {
            // Restoring comes first so that a different "query" extra overrides it and discards
            // the restored hits; for example, restored "cat" with extra "dog" leaves list empty.
            // No search starts here.
            loadPreviousSearch(intent.getBundleExtra("search"))
            val newQeury = intent.getStringExtra("query")
            if (newQeury != null && newQeury != query) {
                query = newQeury
                list.clear()
            }
        }

        // Each margin view may be missing from the layout, hence the safe call; tapping one just
        // closes the screen without opening a viewer.
        binding.top?.run {
            setOnClickListener {
                finish()
            }
        }
        binding.bottom?.run {
            setOnClickListener {
                finish()
            }
        }
        binding.left?.run {
            setOnClickListener {
                finish()
            }
        }
        binding.right?.run {
            setOnClickListener {
                finish()
            }
        }

        binding.searchMenu.backBtn.setOnClickListener {
            onBackPressed()
        }
        // Same rules as onClickedQueryBtn, but only for the keyboard's search action; returning
        // true consumes every editor action.
        binding.searchSearchbar.queryEdt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val newQuery = binding.searchSearchbar.queryEdt.getText().toString().trim()
                if (newQuery.isNotEmpty()) {
                    // Resubmitting the query of a completed search is a no-op, so the current
                    // results stay on screen.
                    if (query != null && query!!.equals(newQuery) && isSearchOk) {
                    } else {
                        query = newQuery
                        startSearchThread()
                    }
                } else {
                    BookPlayer.showToast(
                        this,
                        getString(R.string.search_query_limit), Toast.LENGTH_SHORT
                    )
                }
            }
            true
        }

        binding.searchTab.koreanDicBtn.setOnClickListener {
            val t = binding.searchSearchbar.queryEdt.text.toString()
            // Lookups need at least two characters; an encoding failure is ignored and nothing
            // opens.
            if (t.length > 1) {
                try {
                    openBrowserIntent("https://ko.dict.naver.com/#/search?query=" + URLEncoder.encode(t, "utf-8"))
                } catch (e: UnsupportedEncodingException) {

                }
            }
        }
        binding.searchTab.englishDicBtn.setOnClickListener {
            val t = binding.searchSearchbar.queryEdt.text.toString()
            if (t.length > 1) {
                try {
                    openBrowserIntent("https://en.dict.naver.com/#/search?query=" + URLEncoder.encode(t, "utf-8"))
                } catch (e: UnsupportedEncodingException) {

                }
            }
        }
        binding.searchTab.encyclopediaBtn.setOnClickListener {
            val t = binding.searchSearchbar.queryEdt.text.toString()
            if (t.length > 1) {
                try {
                    // URLEncoder turns spaces into "+", which a path segment would keep literally,
                    // so they are rewritten as "%20".
                    openBrowserIntent("http://ko.m.wikipedia.org/wiki/" + URLEncoder.encode(t, "utf-8").replace("+", "%20"))
                } catch (e: UnsupportedEncodingException) {

                }
            }
        }

        binding.searchSearchbar.queryBtn.setOnClickListener {
            onClickedQueryBtn()
        }

        initAdapter()
        // Only fills the field; restored results stay until the user submits a different query.
        if (query != null) {
            binding.searchSearchbar.queryEdt.setText(query)
        }
    }

    /**
     * Opens the viewer that matches the document type and hands it the query and results, so the
     * next search screen can restore them.
     */
    override fun onBackPressed() {
        stopSearchThread()
        val intent = if (pdfPlayer != null) {
            Intent(this, PdfViewerActivityGL::class.java)
        } else {
            Intent(this, Epub30ViewerActivity::class.java)
        }
        saveSearchData(intent)
        startActivity(intent)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        stopSearchThread()
    }

    /**
     * The first call builds the adapter over list and wires taps; later calls only show the list
     * again and refresh it.
     */
    private fun initAdapter() {
        if (adapter == null) {
            adapter = SearchAdapter(this, R.layout.search_item, list)
            binding.searchList.setAdapter(adapter)
            binding.searchList.setOnItemClickListener(this)
        } else {
            binding.searchList.visibility = View.VISIBLE
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun loadPreviousSearch(bundle: Bundle?) {
        if (bundle != null) {
            query = bundle.getString("query")
            val key = bundle.getString("searchListId")
            // The key comes from an earlier saveSearchData; if nothing is stored under it, list
            // keeps its current contents.
            val ps = IntentDataHolder.getDataHolder(key) as ArrayList<SearchResult>?
            if (ps != null) {
                list.clear()
                list.addAll(ps)
            }
        }
    }

    private fun saveSearchData(intent: Intent) {
        val bundle = Bundle()
        bundle.putString("query", query)
        // Registers list with the holder and puts the returned key in the bundle in place of the
        // results.
        val searchListId: String = IntentDataHolder.setDataHolder(list)
        bundle.putString("searchListId", searchListId)
        intent.putExtra("search", bundle)
    }

    /**
     * The order matters: the old search is stopped first, which clears searchContinue, then queued
     * posts from it are dropped so stale hits can't land in the new list, and only then is the
     * flag raised again.
     */
    @Synchronized
    private fun startSearchThread() {
        isSearchOk = false
        hideSoftKeyboard()
        stopSearchThread()
        postHandler.removeCallbacksAndMessages(null)
        showSearchStarted()
        searchContinue = true
        totalPageCount = 0
        list.clear()

        // The PDF engine searches on its own background thread and reports through
        // onSearchResult(pageNum, qutation, rectList, order).
        if (pdfPlayer != null) {
            val runnable = Runnable {
                pdfPlayer!!.search(query, this)
            }
            val thread = Thread(runnable)
            thread.start()
        } else {
            // Built once and reused: quotations keep 6 characters before and 100 after a match,
            // highlighted in translucent red (alpha 71 of 255).
            if (searchCtx == null) {
                searchCtx = SearchContext()
                searchCtx!!.qutationBeforeCharCount = 6
                searchCtx!!.qutationAfterCharCount = 100
                searchCtx!!.isSaveSearchData = false
                searchCtx!!.searchColor = Color.argb(71, 0xEE, 0x1C, 0x24)
            }
            // Clears the document's search data from any earlier query before starting.
            epubDocument!!.clearSearchDatas()
            epubDocument!!.search(query!!, searchCtx!!, this)
        }
    }

    /**
     * Hides the spinner at once; when no SearchProcess is set, clearing the flag makes every later
     * callback return false, and the active engine is also told to stop.
     */
    @Synchronized
    private fun stopSearchThread() {
        binding.loadingProgress.visibility = View.GONE
        if (searchProcess != null) {
            searchProcess!!.stopSearch()
            searchProcess = null
        } else {
            searchContinue = false
            if (pdfPlayer != null) {
                pdfPlayer!!.stopSearch()
            } else if (epubDocument != null) {
                epubDocument!!.stopSearch()
            }
        }
        searchThread = null
    }

    private fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val cf = this.currentFocus
        if (cf != null) imm.hideSoftInputFromWindow(cf.windowToken, 0)
    }

    /**
     * Hands the URL to whichever app handles viewing it.
     */
    private fun openBrowserIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun onClickedQueryBtn() {
        val newQuery = binding.searchSearchbar.queryEdt.text.toString().trim()
        if (newQuery.isNotEmpty()) {
            if (query != null && query!!.equals(newQuery) && isSearchOk) {
            } else {
                query = newQuery
                startSearchThread()
            }
        } else {
            BookPlayer.showToast(
                this,
                getString(R.string.search_query_limit), Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * pos indexes list directly. PDF pages are stored 1-based, so 1 is subtracted before moving;
     * EPUB hits are opened by file name and object offset in a new viewer. Both paths close this
     * screen.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, v: View, pos: Int, `val`: Long) {
        val item: SearchResult? = adapter!!.getItem(pos)
        stopSearchThread()
        if (pdfPlayer != null) {
            val bundle = Bundle()
            bundle.putString("query", query)
            val searchListId: String = IntentDataHolder.setDataHolder(list)
            bundle.putString("searchListId", searchListId)
            pdfPlayer!!.moveSearchResult(item!!.pageNum - 1, item.rectList, bundle)
        } else {
            epubDocument!!.loadSearch(item!!.fileName, item.objectCount, query!!)
            val intent = Intent(this, Epub30ViewerActivity::class.java)
            saveSearchData(intent)
            startActivity(intent)
        }
        finish()
    }

    /**
     * Called from the engine's thread; the add and refresh are posted so list changes only on the
     * main thread.
     */
    private fun addList(re: SearchResult) {
        postHandler.post {
            list.add(re)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Posted to the same handler as addList, so it runs after every hit queued before it.
     */
    private fun calcPercentage(totalPageCount: Int) {
        postHandler.post {
            for (re in list) {
                // Example: a hit on page 45 of 180 gives 25%. Each caller guards against a
                // total of zero.
                val percentage = re.pageNum / totalPageCount.toFloat() * 100.0f
                re.setPercentage(percentage.roundToInt().toString() + "%")
            }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun showSearchStarted() {
        binding.loadingProgress.visibility = View.VISIBLE
        binding.emptySearch.visibility = View.GONE
    }

    /**
     * Posted behind the queued additions, so the empty check sees all hits; it is the only place
     * isSearchOk becomes true.
     */
    private fun showSearchFinished() {
        postHandler.post {
            isSearchOk = true
            binding.loadingProgress.visibility = View.GONE
            BookPlayer.showToast(this, getString(R.string.end_search), Toast.LENGTH_SHORT)
            if (list.isEmpty()) {
                binding.emptySearch.visibility = View.VISIBLE
            }
        }
    }

    private fun hideProgress() {
        postHandler.post {
            binding.loadingProgress.visibility = View.GONE
        }
    }

    private inner class SearchAdapter(
        context: Context,
        private val resource: Int,
        objects: ArrayList<SearchResult>
    ) : ArrayAdapter<SearchResult>(context, resource, objects) {
        /**
         * getCount and getView read the outer list, the same instance given to the superclass.
         */
        private val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return list.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: SearchItemBinding
            val view: View
            if (convertView == null) {
                holder = SearchItemBinding.inflate(inflater, parent, false)
                view = holder.root
            } else {
                // A recycled row is rebound rather than inflated again.
                holder = SearchItemBinding.bind(convertView)
                view = convertView
            }
            val r: SearchResult = list[position]
            if (r.percentage != null) {
                holder.percentage.text = "" + r.percentage
            } else {
                holder.percentage.text = ""
            }
            // In two-page view the single-page number is converted to the number of its two-page
            // spread.
            if (epubDocument != null && epubDocument!!.isTwoPageView) {
                holder.page.text = "" + epubDocument!!.calcPageNumToTwoPageView(r.pageNum)
            } else {
                holder.page.text = "" + r.pageNum
            }
            val spannable: Spannable
            if (r.qutation != null) {
                spannable = SpannableString(r.qutation)
                if (pdfPlayer != null) {
                    // Highlight the match whose position in the quotation equals the result's order
                    val p =
                        Pattern.compile(Pattern.quote(query!!.lowercase(Locale.getDefault())))
                    val m = p.matcher(r.qutation!!.lowercase(Locale.getDefault()))
                    // Example: query "a" in "banana" with order 2 matches at 1, 3 and 5, so the
                    // span covers 3 to 4. The query is quoted so regex characters match literally,
                    // and both sides are lowercased so case is ignored.
                    var c = 0
                    while (m.find()) {
                        c++
                        if (c == r.order) {
                            spannable.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        this@SearchActivity,
                                        R.color.search_result
                                    )
                                ),
                                m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            break
                        }
                    }
                } else {
                    // EPUB rows highlight only the first case-insensitive occurrence; for example,
                    // "Cat" in "the cat sat" gives index 4 and a span from 4 to 7.
                    val index = r.qutation!!.lowercase(Locale.getDefault())
                        .indexOf(query!!.lowercase(Locale.getDefault()))
                    if (index >= 0) spannable.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                this@SearchActivity, R.color.search_result
                            )
                        ),
                        index,
                        index + query!!.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                spannable = SpannableString("")
            }
            holder.qutation.text = spannable
            return view
        }
    }

    private inner class SearchProcess : Runnable {
        override fun run() {
            searchContinue = true
            totalPageCount = 0
            list.clear()
            if (searchContinue && totalPageCount != 0) calcPercentage(totalPageCount)
            if (searchContinue) showSearchFinished() else hideProgress()
        }

        /**
         * Clears the flag that every callback returns to the engine.
         */
        fun stopSearch() {
            searchContinue = false
        }
    }

    override fun receiveResult(
        fileName: String?,
        indexCount: Int,
        page: Int,
        objectCount: Long,
        qutation: String?
    ): Boolean {
        // A call with page == -1 reports a file's page count rather than a hit, and that count is
        // added to the running total.
        if (indexCount > 0 && page == -1) {
            totalPageCount += indexCount
        }
        if (page > -1) {
            val re = SearchResult()
            re.fileName = fileName
            // Example: earlier files total 30 pages and this file reported 12, so the total is 42;
            // a hit on page 5 becomes 42 - 12 + 5 = 35.
            re.pageNum = totalPageCount - indexCount + page
            re.objectCount = objectCount
            re.qutation = qutation
            addList(re)
        }
        return searchContinue
    }

    override fun onSearchResult(pageNum: Int, qutation: String?, rectList: ArrayList<FloatArray>?, order: Int): Boolean {
        val re = SearchResult()
        // The PDF engine reports 0-based pages; onItemClick subtracts the 1 back.
        re.pageNum = pageNum + 1
        re.qutation = qutation
        re.rectList = rectList
        re.order = order
        addList(re)
        return searchContinue
    }

    override fun onSearchResult(extractString: String?, objectStart: Long, qutation: String?): Boolean {
        var calPage = 0
        var pNum = epubDocument!!.sumPageCountBefore(extractString!!)
        calPage = if (epubDocument!!.isScrollView) {
            val point: Int = epubDocument!!.getPoint(extractString, objectStart)
            val viewRect = epubDocument!!.viewRect!!
            // In scroll view the page is the pixel offset divided by the view height, rounded up:
            // with a height of 1000, point 2500 gives 3 and point 2000 gives 2.
            point / viewRect.height() + if (point % viewRect.height() > 0) 1 else 0
        } else {
            epubDocument!!.getPage(extractString, objectStart)
        }
        pNum += calPage
        val re = SearchResult()
        re.fileName = extractString
        // Stored 1-based, to match the other callbacks.
        re.pageNum = pNum + 1
        re.objectCount = objectStart
        re.qutation = qutation
        addList(re)
        return searchContinue
    }

    override fun onFinishedSearch() {
        // Only receiveResult adds to totalPageCount, so percentages appear only for searches that
        // reported page counts; a stopped search just hides the spinner, with no toast.
        if (searchContinue && totalPageCount != 0) calcPercentage(totalPageCount)
        if (searchContinue) showSearchFinished() else hideProgress()
    }
}
