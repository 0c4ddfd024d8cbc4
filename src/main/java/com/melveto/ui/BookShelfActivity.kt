/*
 * Runs the bookshelf screen: a list fragment and a drawer fragment read the activity's
 * listPageInfo, and a WebView shows store pages over the same layout while the list and its bars
 * are hidden. Entering a serial or series, starting a search and switching edit mode each set
 * listPageInfo, call updateBars and then tell the list fragment; depthStack keeps earlier states
 * so back can return to them in order. Book codes, scanned codes, incoming intents and the store
 * page's bridge can lend, store or open books. Network work runs on plain threads and reaches the
 * views only through postHandler.
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityBookShelfBinding
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.hyoyeon.job.BookLiveLendGet
import com.melveto.hyoyeon.job.CheckNotice
import com.melveto.hyoyeon.job.InitSampleDownload
import com.melveto.hyoyeon.job.IntentFilter
import com.melveto.hyoyeon.job.SSLCertificateUtil
import com.melveto.hyoyeon.manage.FreegiftNewDate
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.ServiceType
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItemParcelable
import com.melveto.widget.SafeAlertDialog
import com.google.zxing.client.android.Intents
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Date

/**
 * The main screen: the bookshelf list (BookListFragment), the shelf drawer (NaviDrawFragment) and
 * the store web page, whose "melvetoApp" bridge hands chosen books to MelvetoAppDownCbTask.
 * listPageInfo is the state the list fragment and its adapters read: 0 shelf, 2 serial episodes,
 * 4 series volumes, 6 search, odd values the same in edit mode.
 */
class BookShelfActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBookShelfBinding
    private lateinit var pref: Preference
    private lateinit var myLibraryManager: MyLibraryManager
    /**
     * Main-looper handler; each worker thread in this class goes through it before touching views
     * or showing dialogs.
     */
    private lateinit var postHandler: Handler
    private lateinit var bookListFragment: BookListFragment
    lateinit var naviDrawFragment: NaviDrawFragment

    /**
     * Starts at state 0, the shelf; onCreate restores it after recreation so the bars and the list
     * reopen on the same page.
     */
    var listPageInfo = ListPageInfo(0)

    // The server's newest free-gift date, saved when the free-gift page is opened.
    private var freegiftDate: String? = null

    // The list states left by intoBookDepth or a search, restored by back.
    private var depthStack = ArrayList<ListPageInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookShelfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = BookPlayer.instance.preference!!
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
        postHandler = Handler(Looper.getMainLooper())

        // On first creation both fragments are added under tags; after recreation the framework
        // has already restored them, so they are looked up by the same tags instead of being added
        // again.
        if (savedInstanceState == null) {
            bookListFragment = BookListFragment()
            naviDrawFragment = NaviDrawFragment()
            // commitNow, not commit, so both fragments exist before the init calls and
            // showMainPage below use them.
            supportFragmentManager.beginTransaction()
                .add(R.id.book_list_container, bookListFragment, TAG_BOOK_LIST)
                .add(R.id.navi_drawer_container, naviDrawFragment, TAG_NAVI_DRAW)
                .commitNow()
        } else {
            // A missing saved value falls back to the shelf and an empty stack.
            listPageInfo = savedInstanceState.getParcelable("listPageInfo") ?: ListPageInfo(0)
            depthStack = savedInstanceState.getParcelableArrayList("depthStack") ?: ArrayList()
            bookListFragment = supportFragmentManager.findFragmentByTag(TAG_BOOK_LIST) as BookListFragment
            naviDrawFragment = supportFragmentManager.findFragmentByTag(TAG_NAVI_DRAW) as NaviDrawFragment
        }

        initTopMenubar()
        initTabbar()
        initFooter()
        initWebView()
        // Runs after listPageInfo is restored, so the bars match the restored state.
        updateBars()

        // Startup work only; on recreation it is skipped because the saved state already holds the
        // page and the intent was handled the first time.
        if (savedInstanceState == null) {
            // The first run asks for a main page; onActivityResult shows that page once it is
            // chosen.
            if (!pref.checkedMainPageSetting) {
                startActivityForResult(Intent(this, InitMainSelectActivity::class.java), REQUEST_INIT_MAIN_SELECT)
            } else {
                showMainPage(pref.initMainPage)
            }
            // Handled after the main page is shown, so a url extra's page takes its place.
            handleIntent(intent)
            startBackgroundChecks()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as the url check in onActivityResult, see
        // this newer one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The stack is saved with the state so back still walks the same path after recreation.
        outState.putParcelable("listPageInfo", listPageInfo)
        outState.putParcelableArrayList("depthStack", depthStack)
    }

    override fun onBackPressed() {
        // The first case that matches wins: close the drawer, go back in the page's history, leave
        // the page for the shelf, leave edit mode (odd state), pop one list depth, and only then
        // close the screen.
        when {
            binding.drawerLayout.isDrawerOpen(GravityCompat.START) -> binding.drawerLayout.closeDrawer(GravityCompat.START)
            binding.webView.visibility == View.VISIBLE && binding.webView.canGoBack() -> binding.webView.goBack()
            binding.webView.visibility == View.VISIBLE -> showBookshelf()
            listPageInfo.state % 2 == 1 -> changeEditMode(false)
            depthStack.isNotEmpty() -> outBookDepth()
            else -> super.onBackPressed()
        }
    }

    /**
     * Handles the extras InitActivity, IntentActivity, ExtraShortcutActivity, the widget and the
     * PDF viewer start this screen with.
     */
    private fun handleIntent(intent: Intent?) {
        // Each extra is checked on its own, so one intent can do several of these things.
        if (intent == null) return
        intent.getStringExtra("url")?.let { if (it.isNotEmpty()) showWebPage(it) }
        // The code is URL-encoded before it is appended to the lend address.
        intent.getStringExtra("bcode")?.let { if (it.isNotEmpty()) lendByUrl(BOOKLIVE_CODE_URL + URLEncoder.encode(it, "utf-8")) }
        val exception = intent.getSerializableExtra("exception")
        // The exception's message and member data decide which device dialog is shown.
        if (exception is DeviceCountException) {
            moveMyDeviceManagePage(exception.message, exception.memberNum(), exception.userId())
        }
        // A card payment returns to the store page that started it.
        val data = intent.data
        if (data != null && IntentFilter(data).parse() == IntentFilter.DO_KCP) {
            showWebPage(null)
        }
        val depthObject: DownloadDTO? = intent.getParcelableExtra("shortcutDepthObject")
        // A shortcut to a book without its own list is ignored here.
        if (depthObject != null && hasDepth(depthObject)) {
            intoBookDepth(depthObject)
        }
        val lockBook: DownloadDTO? = intent.getParcelableExtra("lockBook")
        if (lockBook != null) {
            val lockSeries: SeriesDTO? = intent.getParcelableExtra("lockSeries")
            val lockSerial: SerialSplitDTO? = intent.getParcelableExtra("lockSerial")
            // 2: book, 3: series, 4: serial, as BookListFragment.openDialogBookUnLock expects.
            val destination = if (lockSerial != null) 4 else if (lockSeries != null) 3 else 2
            // Posted so the dialog opens after the current main-thread work, such as onCreate, has
            // finished.
            binding.root.post {
                bookListFragment.openDialogBookUnLock(destination, lockBook, lockSeries, lockSerial, null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A link's page (the "url" extra) stays in place of the chosen main page.
            REQUEST_INIT_MAIN_SELECT -> if (intent.getStringExtra("url").isNullOrEmpty()) showMainPage(pref.initMainPage)
            // Only a finished download refreshes the list; a sample that is already on the device
            // gets a toast instead.
            REQUEST_FREE_SAMPLE -> {
                if (resultCode == BookPlayer.RESULT_FREE_SAMPLE_DOWNLOAD) {
                    bookListFragment.refreshBookList(true)
                } else if (resultCode == BookPlayer.RESULT_FREE_SAMPLE_ALREADY_DOWNLOAD) {
                    BookPlayer.showToast(this, getString(R.string.free_sample_already_downloaded), Toast.LENGTH_SHORT)
                }
            }
            // Both refresh whatever the result code, since the file or the sort may have changed.
            REQUEST_USER_FILE, BookPlayer.ACTIVITY_REQUEST_APP_SETTING -> bookListFragment.refreshBookList(true)
            REQUEST_NUMBER_CODE -> {
                // The number screen answers with shared result codes: RESULT_PAGEVIEW_CHANGED asks
                // for the QR scanner instead, and RESULT_MOVE_PREV_BOOK returns the typed
                // number_code.
                if (resultCode == ActivityResult.RESULT_PAGEVIEW_CHANGED) {
                    startQrCode()
                } else if (resultCode == ActivityResult.RESULT_MOVE_PREV_BOOK) {
                    val code = data?.getStringExtra("number_code")
                    // A missing or empty code does nothing.
                    if (!code.isNullOrEmpty()) lendByUrl(BOOKLIVE_CODE_URL + URLEncoder.encode(code, "utf-8"))
                }
            }
            REQUEST_QR_CODE -> {
                // The QR screen can switch to number entry in the same way, so the two screens
                // hand off through this activity.
                if (resultCode == BookPlayer.RESULT_NUMBER_CODE_INPUT) {
                    startNumberCode()
                } else if (resultCode == RESULT_OK) {
                    // The scanner's text comes under the ZXing result key.
                    lendByQrCode(data?.getStringExtra(Intents.Scan.RESULT))
                }
            }
            // WebViewControl's image chooser uses request code 5.
            BookPlayer.ACTIVITY_REQUEST_IMAGE_UPLOAD_ACTION -> binding.webView.uploadImage(resultCode == RESULT_OK, data)
        }
    }

    /**
     * Menu items are added in code; the order values 1 to 8 fix their display order.
     */
    private fun initTopMenubar() {
        val top = binding.topMenubar
        top.toolbarTitle.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }
        top.toolbarBookliveAllDownload.visibility = View.GONE
        val menu = top.toolBar.menu
        menu.add(Menu.NONE, MENU_SEARCH, 1, R.string.bookshelf_menu_search)
        menu.add(Menu.NONE, MENU_EDIT, 2, R.string.bookshelf_menu_edit)
        menu.add(Menu.NONE, MENU_LIST_OR_GRID, 3, R.string.bookshelf_menu_list_or_grid)
        menu.add(Menu.NONE, MENU_FREE_SAMPLE, 4, R.string.bookshelf_menu_free_sample)
        menu.add(Menu.NONE, MENU_USER_FILE, 5, R.string.bookshelf_menu_user_file)
        menu.add(Menu.NONE, MENU_ACCESS_TERMS, 6, R.string.bookshelf_menu_access_terms)
        menu.add(Menu.NONE, MENU_PRIVACY_POLICY, 7, R.string.bookshelf_menu_privacy_policy)
        menu.add(Menu.NONE, MENU_LOGIN, 8, R.string.bookshelf_menu_login)
        top.toolBar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_SEARCH -> startSearch()
                MENU_EDIT -> changeEditMode(true)
                MENU_LIST_OR_GRID -> {
                    // Toggles between 0 and 1 and saves before the list is redrawn in the new
                    // layout.
                    pref.isListOrThumnail = if (pref.isListOrThumnail == 0) 1 else 0
                    pref.save()
                    bookListFragment.displayListOrGrid(pref.isListOrThumnail)
                    bookListFragment.refreshBookList(false)
                }
                MENU_FREE_SAMPLE -> startActivityForResult(Intent(this, FreeSampleActivity::class.java), REQUEST_FREE_SAMPLE)
                MENU_USER_FILE -> startActivityForResult(Intent(this, UserFileInputActivity::class.java), REQUEST_USER_FILE)
                MENU_ACCESS_TERMS -> startActivity(Intent(this, AccessTermsActivity::class.java))
                MENU_PRIVACY_POLICY -> startActivity(Intent(this, PrivacyPolicyActivity::class.java))
                MENU_LOGIN -> startActivity(Intent(this, LoginWebViewActivity::class.java).putExtra("url", LOGIN_URL))
            }
            true
        }

        top.serialMenuBackBtn.setOnClickListener { outBookDepth() }
        top.serialMenuDetail.setOnClickListener {
            val url = bookListFragment.getDetailPageUrl()
            // An empty address means no detail page, and the list stays.
            if (url.isNotEmpty()) showWebPage(url)
        }
        top.serialMenuEdit.setOnClickListener { changeEditMode(true) }

        top.searchBackBtn.setOnClickListener { endSearch() }
        top.searchEditBtn.setOnClickListener { changeEditMode(true) }
        // Search and Done are both taken as submit; any other action is left to the system.
        top.searchQueryText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                val query = v.text.toString().trim()
                // A blank query, e.g. only spaces, is trimmed to empty and consumed without a
                // search, and the keyboard stays open.
                if (query.isNotEmpty()) {
                    hideKeyboard(v)
                    bookListFragment.doSearch(query)
                }
                true
            } else false
        }
        top.appSettingBar.visibility = View.GONE
    }

    private fun initTabbar() {
        val tab = binding.tabbarLayout
        tab.tabBookshelf.setOnClickListener { showBookshelf() }
        // The home tab and the melveto tab open the same page.
        tab.tabWebHome.setOnClickListener { showWebPage(STORE_URL_MELVETO) }
        tab.tabMelveto.setOnClickListener { showWebPage(STORE_URL_MELVETO) }
        tab.tabWebstory.setOnClickListener { showWebPage(STORE_URL_WEBSTORY) }
        tab.tabWebtoon.setOnClickListener { showWebPage(STORE_URL_WEBTOON) }
        tab.tabLibrary.visibility = View.GONE
        tab.naviFreeGift.visibility = View.GONE
        tab.backBtnFreeGift.setOnClickListener { showBookshelf() }
        tab.bookliveSettingBtn.visibility = View.GONE
    }

    private fun initFooter() {
        val footer = binding.footerBarLayout
        // Hidden until showFreeGift learns a date from the server.
        footer.footerFreeGift.visibility = View.GONE
        footer.footerFreeGift.setOnClickListener { openFreeGift() }
        footer.footerAppSetting.setOnClickListener {
            startActivityForResult(Intent(this, AppSettingActivity::class.java), BookPlayer.ACTIVITY_REQUEST_APP_SETTING)
        }
        footer.footerBuyList.visibility = View.GONE
        footer.footerAllDownload.visibility = View.GONE
        footer.footerDownloadLayout.visibility = View.GONE
        footer.bookliveFooterLayout.footerNumberCode.setOnClickListener { startNumberCode() }
        footer.bookliveFooterLayout.footerQrCode.setOnClickListener { startQrCode() }

        // Select-all and its cancel swap places on each press; updateBars shows select-all again
        // on every state change.
        footer.editAllSelect.setOnClickListener {
            bookListFragment.onClickedSelectAllBtn()
            footer.editAllSelect.visibility = View.GONE
            footer.editAllSelectCancel.visibility = View.VISIBLE
        }
        footer.editAllSelectCancel.setOnClickListener {
            bookListFragment.onClickedSelectAllCancelBtn()
            footer.editAllSelectCancel.visibility = View.GONE
            footer.editAllSelect.visibility = View.VISIBLE
        }
        footer.editDelete.setOnClickListener {
            // Delete and move both need at least one selected item; otherwise a toast asks for
            // one.
            if (!bookListFragment.isSelectedItem()) {
                BookPlayer.showToast(this, getString(R.string.bookshelf_select_item), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            SafeAlertDialog(this)
                .setIcon(R.drawable.ic_dialog_delete)
                .setTitle(getString(R.string.dialog_book_delete))
                .setMessage(getString(R.string.dialog_request_delete))
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ ->
                    bookListFragment.onClickedDeleteBtn()
                    // Edit mode ends only after a confirmed delete; cancel keeps the selection.
                    changeEditMode(false)
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .show()
        }
        // Only shelf and search lists (states 1 and 7) hold books that can change shelf.
        footer.editMove.setOnClickListener {
            if (!bookListFragment.isSelectedItem()) {
                BookPlayer.showToast(this, getString(R.string.bookshelf_select_item), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            // The dialog lists the default shelf first, so which is an index into names.
            val names = bookshelfNames()
            SafeAlertDialog(this)
                .setTitle(getString(R.string.bookshelf_move_title))
                .setItems(names.toTypedArray<CharSequence?>()) { _, which ->
                    pref.bookshelfName = names[which]
                    // The chosen shelf name is saved first; selectBookShelf, leaving edit mode and
                    // the drawer refresh follow in that order.
                    pref.save()
                    bookListFragment.selectBookShelf()
                    changeEditMode(false)
                    naviDrawFragment.refresh()
                }
                ?.show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.useWideViewPort = true
        // With multiple windows off, links that ask for a new window load in this same view.
        webView.settings.setSupportMultipleWindows(false)
        // The page calls the bridge as window.melvetoApp.
        webView.addJavascriptInterface(MelvetoApp(), "melvetoApp")
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the address; returning true means it was
            // handed elsewhere or dropped.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only the store's own pages load here, beside the bridge.
                if ((url.startsWith("http://") || url.startsWith("https://")) && Uri.parse(url).host in STORE_HOSTS) return false
                // Other pages, app links (bookcubebooklive://...) and intent links leave the web view.
                try {
                    // An intent link is parsed into an Intent; the browsable category is added and
                    // the component and selector are cleared, so it is resolved from its action
                    // and data rather than naming a target.
                    val intent = if (url.startsWith("intent://")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    else Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // When nothing can open the link, the exception is caught and printed; the
                    // view still does not load it.
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar shows from page start to page finish.
                binding.progressBar1.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                binding.progressBar1.visibility = View.INVISIBLE
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
                // The certificate is converted and checked against the pinned one; only a match
                // proceeds, and any other error gets the default handling, which cancels the load.
                val certificate = SSLCertificateUtil.convertSSLCertificateToCertificate(error?.certificate)
                if (SSLCertificateUtil.isPinnedServerCertificate(this@BookShelfActivity, certificate)) {
                    handler?.proceed()
                } else {
                    super.onReceivedSslError(view, handler, error)
                }
            }
        }
    }

    /**
     * 1 bookshelf, 2 melveto, 3 webstory, 4 webtoon (InitMainSelectActivity); the library page
     * is not part of this screen, so 5 shows the bookshelf.
     */
    private fun showMainPage(page: Int) {
        when (page) {
            2 -> showWebPage(STORE_URL_MELVETO)
            3 -> showWebPage(STORE_URL_WEBSTORY)
            4 -> showWebPage(STORE_URL_WEBTOON)
            else -> showBookshelf()
        }
    }

    /**
     * Undoes showWebPage and also hides the free-gift strip, then reloads the list, which may have
     * changed while the page was shown.
     */
    private fun showBookshelf() {
        binding.webView.visibility = View.GONE
        binding.tabbarLayout.naviFreeGift.visibility = View.GONE
        binding.progressBar1.visibility = View.INVISIBLE
        binding.bookListContainer.visibility = View.VISIBLE
        binding.topMenubar.root.visibility = View.VISIBLE
        binding.footerBarLayout.root.visibility = View.VISIBLE
        bookListFragment.refreshBookList(false)
    }

    /** A null url shows the store page as it was left. */
    private fun showWebPage(url: String?) {
        binding.bookListContainer.visibility = View.GONE
        binding.topMenubar.root.visibility = View.GONE
        binding.footerBarLayout.root.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        // The member number is appended before loading; a null url, as after a card payment, keeps
        // the current page.
        if (url != null) binding.webView.loadUrl(MelvetoURLUtil.appendMemberNum(url))
    }

    /** The button shows once the server has a free-gift date, its mark while that date is new. */
    private fun showFreeGift(date: String) {
        // Kept for openFreeGift, which saves it as seen.
        freegiftDate = date
        binding.footerBarLayout.footerFreeGift.visibility = View.VISIBLE
        // The new mark shows while the server's date differs from the last one seen; the same
        // string hides it.
        binding.footerBarLayout.freeGift.visibility = if (date != pref.freegiftNewDate) View.VISIBLE else View.GONE
    }

    /** The store's free-gift page, left by the tab bar's free-gift back button; its date is now seen. */
    private fun openFreeGift() {
        // Null when no date arrived from the server; the page still opens.
        freegiftDate?.let {
            pref.freegiftNewDate = it
            pref.save()
        }
        binding.footerBarLayout.freeGift.visibility = View.GONE
        showWebPage(STORE_URL_FREE_GIFT)
        // Shown after showWebPage, which does not touch it; showBookshelf hides it again.
        binding.tabbarLayout.naviFreeGift.visibility = View.VISIBLE
    }

    /** Shows the bar of the current state: tool bar, serial bar, search bar or edit bar. */
    private fun updateBars() {
        val top = binding.topMenubar
        val footer = binding.footerBarLayout
        val state = listPageInfo.state
        // Example, state 3 (serial edit mode): tool, serial and search bars are hidden, the edit
        // bars show, move is hidden, and the drawer is locked shut.
        val isEdit = state % 2 == 1
        top.toolBar.visibility = if (state == 0) View.VISIBLE else View.GONE
        top.serialMenuBar.visibility = if (state == 2 || state == 4) View.VISIBLE else View.GONE
        top.searchBar.visibility = if (state == 6) View.VISIBLE else View.GONE
        top.editBar.visibility = if (isEdit) View.VISIBLE else View.GONE
        footer.footerBar.visibility = if (isEdit) View.GONE else View.VISIBLE
        footer.footerEditBar.visibility = if (isEdit) View.VISIBLE else View.GONE
        // Every state change starts with select-all offered, not its cancel.
        footer.editAllSelect.visibility = View.VISIBLE
        footer.editAllSelectCancel.visibility = View.GONE
        // Only the shelf list can move books to another shelf.
        footer.editMove.visibility = if (state == 1 || state == 7) View.VISIBLE else View.GONE
        // The drawer opens only on the plain shelf, state 0.
        binding.drawerLayout.setDrawerLockMode(
            if (state == 0) androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
            else androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
    }

    /**
     * updateBars runs last, so it reads listPageInfo after both fragment calls.
     */
    private fun changeEditMode(isEdit: Boolean) {
        bookListFragment.clearEditMode()
        bookListFragment.onChangeEdit(isEdit)
        updateBars()
    }

    private fun startSearch() {
        // The current state is pushed so endSearch can return to it through outBookDepth.
        depthStack.add(listPageInfo)
        listPageInfo = ListPageInfo(6)
        // Each search starts with an empty box and an empty result list.
        binding.topMenubar.searchQueryText.setText("")
        updateBars()
        bookListFragment.clearSearchList()
        binding.topMenubar.searchQueryText.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.topMenubar.searchQueryText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun endSearch() {
        hideKeyboard(binding.topMenubar.searchQueryText)
        outBookDepth()
    }

    private fun hideKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun hasDepth(dto: DownloadDTO): Boolean {
        // These service types open a list of episodes or volumes; any other type opens straight in
        // a viewer.
        return dto.service_type == 2 || dto.service_type == 8 || dto.service_type == 9 || dto.service_type == 11
    }

    /**
     * Opens the episode list of a serial (service_type 2) or the volume list of a series; back
     * returns to the list it came from.
     */
    fun intoBookDepth(dto: DownloadDTO) {
        depthStack.add(listPageInfo)
        // Type 2 opens the episode list (state 2); 8, 9 and 11 open the volume list (state 4).
        listPageInfo = ListPageInfo(if (dto.service_type == 2) 2 else 4)
        listPageInfo.serialDTO = dto
        binding.topMenubar.serialMenuTitle.text = dto.title
        binding.topMenubar.serialMenuDetail.visibility =
            if (dto.service_type == 11) View.GONE else View.VISIBLE
        updateBars()
        // The fragment is told last, after the state and the bars are set.
        bookListFragment.intoDepth()
    }

    private fun outBookDepth() {
        // Nothing to return to: back and the bar buttons do nothing.
        if (depthStack.isEmpty()) return
        listPageInfo = depthStack.removeAt(depthStack.size - 1)
        // A state pushed while in edit mode comes back as its plain state, e.g. 7 becomes 6, since
        // the selection is cleared next.
        if (listPageInfo.state % 2 == 1) listPageInfo.state--
        bookListFragment.clearEditMode()
        updateBars()
        bookListFragment.outDepth()
    }

    /** The open serial or series lost its last item, and with it its own row: back to the shelf. */
    fun displayReset() {
        // Every stored depth is dropped, so the next back leaves the screen instead of reopening
        // the emptied list.
        depthStack.clear()
        listPageInfo = ListPageInfo(0)
        bookListFragment.clearEditMode()
        updateBars()
        bookListFragment.clear()
    }

    fun editCountReset(count: Int) {
        // The edit bar shows how many items are selected.
        binding.topMenubar.editSelectCount.text = count.toString()
    }

    /** Called after every list refresh. */
    fun onChangedBookShelfName() {
        val top = binding.topMenubar
        top.toolbarTitle.text = pref.bookshelfName
        // total is read from listPageInfo, which the list refresh is expected to have updated.
        top.toolbarBookcount.text = listPageInfo.total.toString()
        val serial = listPageInfo.serialDTO
        if (serial != null) {
            // The episode or volume count uses the string chosen by service type, with total
            // filled in.
            top.serialCount.text = getString(
                if (serial.service_type == 2) R.string.bookshelf_serial_count else R.string.bookshelf_series_count,
                listPageInfo.total
            )
        }
        // The edit bar shows the open serial or series title, else the shelf name.
        top.editTitle.text = if (serial != null) serial.title else pref.bookshelfName
    }

    /** Shelf names in drawer order: the default shelf first, then the added ones. */
    fun bookshelfNames(): ArrayList<String> {
        val names = arrayListOf(getString(R.string.default_book_shelf))
        // Shelves without a name are skipped, so names can hold fewer than count plus one entries.
        val count = myLibraryManager.getBookshelfCount().toInt()
        for (shelf in myLibraryManager.getBookshelfList(0, count)) {
            shelf.name?.let { names.add(it) }
        }
        return names
    }

    /**
     * Shows another shelf of the list. swipeDirection 1 slides the list in from the right, 2
     * from the left.
     */
    fun changeBookShelf(name: String, swipeDirection: Int) {
        // Shelves change only from the plain shelf state; in a serial, a search or edit mode the
        // call is ignored.
        if (listPageInfo.state != 0) return
        pref.bookshelfName = name
        pref.save()
        // The direction is set before the shelf is selected, so the new list slides in from the
        // right side.
        bookListFragment.setSwipeDirection(swipeDirection)
        bookListFragment.selectBookShelf()
        bookListFragment.clear()
        naviDrawFragment.refresh()
        binding.drawerLayout.closeDrawer(GravityCompat.START)
    }

    /** Moves to the next (step 1) or previous (step -1) shelf; a swipe on the list does this. */
    fun moveBookShelf(step: Int) {
        if (listPageInfo.state != 0) return
        // Wraps around the list. Example with [default, A, B] on B (index 2): step 1 gives
        // (2+1+3)%3 = 0, the default shelf, sliding from the right; step -1 from index 0 gives
        // (0-1+3)%3 = 2, B, sliding from the left.
        val names = bookshelfNames()
        // With one shelf there is nowhere to move.
        if (names.size < 2) return
        // A saved name not in the list counts as index 0.
        val index = names.indexOf(pref.bookshelfName).coerceAtLeast(0)
        val next = (index + step + names.size) % names.size
        changeBookShelf(names[next], if (step > 0) 1 else 2)
    }

    /** A plain book opens; a serial or a series with more than one volume shows its list. */
    fun onItemClick(dto: DownloadDTO) {
        // The checks run in order and the first that matches ends the tap: list depth, expired
        // lend, expired rental, invalid KPC book, then the viewer.
        if (hasDepth(dto)) {
            intoBookDepth(dto)
            return
        }
        // Only type 3 is checked against its lend record; the rental types use the book's own
        // isExpire.
        if (dto.service_type == 3 && isLendExpired(dto.id)) {
            expiredDialog(dto.title, R.string.lending_expired_book) { BookPlayer.instance.deleteBook(dto) }
            return
        }
        if (isRental(dto.service_type) && dto.isExpire) {
            expiredDialog(dto.title, R.string.expired_book) { BookPlayer.instance.deleteBook(dto) }
            return
        }
        if (BookPlayer.isB2CKpcBook(dto)) {
            BookPlayer.showToast(this, getString(R.string.invalid_kpc_book), Toast.LENGTH_SHORT)
            return
        }
        openViewer(dto, null, null)
    }

    fun onItemClick(dto: DownloadDTO, series: SeriesDTO) {
        // A volume with a split name is shown by it, otherwise by the series title.
        val title = if (series.split_name.isNullOrEmpty()) series.title else series.split_name
        // Types 3 and 11 are checked against the parent book's lend record, not the volume's.
        if ((dto.service_type == 3 || dto.service_type == 11) && isLendExpired(dto.id)) {
            expiredDialog(title, R.string.lending_expired_book) { deleteSeries(dto, series) }
            return
        }
        if (isRental(series.service_type) && series.isExpire) {
            expiredDialog(title, R.string.expired_book) { deleteSeries(dto, series) }
            return
        }
        if (BookPlayer.isB2CKpcBook(series)) {
            BookPlayer.showToast(this, getString(R.string.invalid_kpc_book), Toast.LENGTH_SHORT)
            return
        }
        openViewer(dto, null, series)
    }

    fun onItemClick(dto: DownloadDTO, serial: SerialSplitDTO) {
        // An episode is checked only for an expired rental.
        if (isRental(serial.service_type) && serial.isExpire) {
            expiredDialog(serial.name, R.string.expired_book) {
                BookPlayer.instance.deleteSerial(serial)
                // When the deleted episode was the last one, the serial's own row is deleted too
                // and the screen returns to the shelf.
                if (myLibraryManager.getSerialCount(dto.id) == 0) {
                    BookPlayer.instance.deleteBook(dto)
                    displayReset()
                }
            }
            return
        }
        openViewer(dto, serial, null)
    }

    private fun deleteSeries(dto: DownloadDTO, series: SeriesDTO) {
        BookPlayer.instance.deleteSeries(series)
        // When the deleted volume was the last one, the series' own row is deleted too and the
        // screen returns to the shelf.
        if (myLibraryManager.getSeriesCount(dto.id) == 0) {
            BookPlayer.instance.deleteBook(dto)
            displayReset()
        }
    }

    private fun isRental(serviceType: Int): Boolean {
        // The service types treated as rentals, whose expiry is read from isExpire.
        return serviceType == 6 || serviceType == 7 || serviceType == 10
    }

    private fun isLendExpired(bookId: Long): Boolean {
        val date = try {
            // A missing lend record (the !! throws) or a date that fails to parse gives null,
            // which counts as not expired.
            BookPlayer.parseDate(myLibraryManager.findLend(bookId)!!.expire_time)
        } catch (e: Exception) {
            null
        }
        // Expired only when the end time is before now.
        return date != null && date < Date()
    }

    /** Confirm deletes the expired book from the shelf, cancel keeps it. */
    private fun expiredDialog(title: String?, messageId: Int, delete: () -> Unit) {
        // The title is wrapped in angle brackets; a null title shows as null.
        SafeAlertDialog(this)
            .setTitle("<$title>")
            .setMessage(getString(messageId))
            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ ->
                delete()
                // The list is refreshed after the delete so the removed row disappears.
                bookListFragment.refreshBookList(false)
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .show()
    }

    /** ViewNextBookActivity opens a downloaded file and downloads one that is not. */
    private fun openViewer(book: DownloadDTO, serial: SerialSplitDTO?, series: SeriesDTO?) {
        // A preview whose file is not on the device is fetched and opened by ViewPreviewActivity.
        if (book.service_type == ServiceType.B2C_PREVIEW && !book.isDownloaded) {
            startActivity(Intent(this, ViewPreviewActivity::class.java).putExtra("book", book))
            return
        }
        // Callers pass at most one of serial and series, so the intent carries at most one of
        // those extras.
        val intent = Intent(this, ViewNextBookActivity::class.java)
        intent.putExtra("book", book)
        // 0, as DownloadActivity passes: the saved position and the server's later one are offered.
        intent.putExtra("loadContentState", 0)
        if (serial != null) intent.putExtra("serial", serial)
        if (series != null) intent.putExtra("series", series)
        startActivity(intent)
    }

    private fun startNumberCode() {
        startActivityForResult(Intent(this, BookLiveCodeActivity::class.java), REQUEST_NUMBER_CODE)
    }

    private fun startQrCode() {
        startActivityForResult(Intent(this, QrCodeActivity::class.java), REQUEST_QR_CODE)
    }

    /** A scanned app link carries a book code; a scanned web address is the lend address itself. */
    private fun lendByQrCode(contents: String?) {
        // An empty or missing scan does nothing, with no toast.
        if (contents.isNullOrEmpty()) return
        val uri = Uri.parse(contents)
        if (IntentFilter.APP_INTENT_SCHEME == uri.scheme) {
            val filter = IntentFilter(uri)
            // An app link is accepted only when it parses as a book-code link with a code; that
            // code is encoded into the lend address.
            if (filter.parse() == IntentFilter.DO_BCODE && !filter.bcode.isNullOrEmpty()) {
                lendByUrl(BOOKLIVE_CODE_URL + URLEncoder.encode(filter.bcode, "utf-8"))
                return
            }
        } else if (contents.startsWith("http://") || contents.startsWith("https://")) {
            // A web address is taken as the lend address itself, unchanged.
            lendByUrl(contents)
            return
        }
        // Anything else, including an app link without a code, gets the invalid-code toast.
        BookPlayer.showToast(this, getString(R.string.bookshelf_invalid_code), Toast.LENGTH_SHORT)
    }

    /**
     * Lends the book of a book code, stores it with its covers, and opens it when the server asks
     * for that.
     */
    private fun lendByUrl(url: String) {
        // Checked on the main thread so the toast can show without a worker.
        if (!BookPlayer.instance.isConnectedNetwork()) {
            BookPlayer.showToast(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT)
            return
        }
        Thread {
            try {
                // The device key is sent without hyphens.
                val lendGet = BookLiveLendGet(pref.device_key?.replace("-", ""))
                // On failure the server's error text is shown, or the invalid-code message when it
                // sent none.
                if (!lendGet.process(url)) {
                    val message = lendGet.errorDesc ?: getString(R.string.bookshelf_invalid_code)
                    postHandler.post { BookPlayer.showToast(this, message, Toast.LENGTH_LONG) }
                    return@Thread
                }
                // After a successful process the DTO is assumed present; any exception below ends
                // in errorAndContinue.
                val download = lendGet.downloadDTO!!
                // A lend with series volumes is stored through putLend with its lends; otherwise
                // the single book is stored with its one lend.
                val series = lendGet.series?.filterNotNull()
                val covers: ArrayList<DownloadDTO>
                if (!series.isNullOrEmpty()) {
                    covers = myLibraryManager.putLend(lendGet.library!!, ArrayList(series), lendGet.lends?.filterNotNull()?.let { ArrayList(it) })
                } else {
                    covers = ArrayList()
                    myLibraryManager.pubMyLibraryLend(lendGet.library!!, download, lendGet.lend!!)?.let { covers.add(it) }
                }
                // Covers download on this same worker thread, before the list refresh is posted.
                if (covers.isNotEmpty()) BookImgDownload(covers).doProcess()
                val stored = myLibraryManager.findBook(download.book_num, download.split_num, download.file_type)
                val storedSeries = myLibraryManager.findSeries(download.book_num, download.split_num, download.file_type)
                // For a series volume the book that opens is the parent row the volume points to
                // through download_id.
                val book = if (storedSeries != null) myLibraryManager.getBook(storedSeries.download_id) else stored
                // The refresh and the open run on the main thread, in that order.
                postHandler.post {
                    bookListFragment.refreshBookList(false)
                    // Opened as a tap on the shelf opens it, so an expired lend is refused the same way.
                    if (lendGet.isOpenViewer && book != null) {
                        if (storedSeries != null) onItemClick(book, storedSeries) else onItemClick(book)
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                errorAndContinue(t)
            }
        }.start()
    }

    /** Free sample books once, the current notice and the free-gift date; all need the network. */
    private fun startBackgroundChecks() {
        // This notice does not need the network, so it shows before the offline check.
        if (BookPlayer.IS_B2B && !pref.dontShowB2BDialog) {
            BookLiveNoticeDialog(this).show()
        }
        // Offline, none of the three checks runs and nothing is retried later.
        if (!BookPlayer.instance.isConnectedNetwork()) return
        Thread {
            try {
                // Free samples are fetched only while pref.downloadFreeBook is false.
                if (!pref.downloadFreeBook) {
                    InitSampleDownload().doProcess(null)
                    postHandler.post { bookListFragment.refreshBookList(false) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Each check has its own try, so one failing does not stop the ones after it.
            try {
                val notice = CheckNotice().findNotice()
                if (notice != null) postHandler.post {
                    val dialog = SafeAlertDialog(this)
                        .setTitle(notice.title)
                        .setMessage(notice.message)
                        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> }
                    if (!notice.url.isNullOrEmpty()) {
                        // The more button appears only when the notice has an address.
                        dialog.setNeutralButton(getString(R.string.bookshelf_notice_more)) { _, _ -> showWebPage(notice.url) }
                    }
                    dialog.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val date = FreegiftNewDate().check
                // Any answer other than the literal "false" is taken as a date.
                if (date != "false") postHandler.post { showFreeGift(date) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun moveMyDeviceManagePage(message: String?, memberNum: String?, userId: String?) {
        // The stored member number is compared in braced form; on a mismatch only the login dialog
        // shows and nothing else happens.
        if (pref.memberNum != MelvetoURLUtil.memberNumBrace(memberNum ?: "")) {
            SafeAlertDialog(this)
                .setTitle("로그인 불일치")
                .setMessage(getString(R.string.user_id_missmatched_use_correct_login_id, userId))
                .setPositiveButton("확인") { dialog, _ -> dialog.dismiss() }
                .show()
            return
        }
        SafeAlertDialog(this)
            .setTitle("이용 단말기 대수 초과")
            .setMessage(message)
            .setPositiveButton("기기관리 이동") { _, _ ->
                val intent = Intent(this, MyDeviceManageActivity::class.java)
                val url = MelvetoURLUtil.appendMemberNum("https://www.melveto.com/mRoute.asp?page_type=device")
                // The device page gets the member number and the hyphen-free device key as
                // parameters.
                intent.putExtra("url", MelvetoURLUtil.appendParameter(url, "device_key", pref.device_key!!.replace("-", "")))
                startActivity(intent)
            }
            .setNegativeButton("취소") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** May be called from a worker thread; the dialog is shown on the main thread. */
    fun errorAndContinue(t: Throwable) {
        // Posted, so it can be called from worker threads such as the one in lendByUrl.
        postHandler.post {
            SafeAlertDialog(this)
                .setTitle(getString(R.string.app_error_raise))
                .setMessage(t.message)
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> }
                .show()
        }
    }

    /** Stores the store page's books and fetches their covers; returns the ones to download. */
    fun pubMyLibraryBook2Array(arr: JSONArray): ArrayList<ListItemParcelable> {
        val list = ArrayList<ListItemParcelable>()
        // The manager fills list as it goes and returns the stored books, whose covers are fetched
        // in the background.
        val stored = myLibraryManager.convertJsonArrayToListItemParcerableAndDownloadImgList(arr, list)
        downloadCovers(stored)
        return list
    }

    /** Stores the store page's episodes and fetches the covers of their serials. */
    fun putMyLibrarySerial2Array(arr: JSONArray): ArrayList<SerialSplitDTO>? {
        val serials = myLibraryManager.putMyLibrarySerial(arr)
        if (!serials.isNullOrEmpty()) {
            val books = ArrayList<DownloadDTO>()
            for (serial in serials) {
                // Each parent book is added once, as judged by contains, so a serial with several
                // new episodes downloads its cover once.
                myLibraryManager.getBook(serial.download_id)?.let { if (!books.contains(it)) books.add(it) }
            }
            downloadCovers(books)
        }
        return serials
    }

    private fun downloadCovers(books: ArrayList<DownloadDTO>?) {
        if (books.isNullOrEmpty()) return
        // Covers download on their own thread, and the list refreshes after all of them are done.
        Thread {
            try {
                BookImgDownload(books).doProcess()
                postHandler.post { bookListFragment.refreshBookList(false) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /** The entry is already in the library: open the stored book, episode or volume. */
    fun downloadOpenViewer(obj: JSONObject) {
        // optString gives an empty string for a missing key, so an entry without serial_num is not
        // treated as an episode.
        val splitNum = obj.optString("split_num")
        val fileType = obj.optString("file_type")
        val serialNum = obj.optString("serial_num")
        if (serialNum.isNotEmpty()) {
            // An entry that is not found in the library does nothing, with no message.
            val book = myLibraryManager.findBook(serialNum) ?: return
            val serial = myLibraryManager.findSerial(book.id, splitNum, fileType) ?: return
            openViewer(book, serial, null)
            return
        }
        val bookNum = obj.optString("book_num")
        // A stored series volume is looked for before a plain book with the same numbers.
        val series = myLibraryManager.findSeries(bookNum, splitNum, fileType)
        if (series != null) {
            myLibraryManager.getBook(series.download_id)?.let { openViewer(it, null, series) }
            return
        }
        myLibraryManager.findBook(bookNum, splitNum, fileType)?.let { openViewer(it, null, null) }
    }

    /** A free entry ("free" user) is opened without storing it in the library. */
    fun downloadOpenViewerNologin(obj: JSONObject) {
        if (obj.optString("serial_num").isNotEmpty()) {
            // The DTOs are built from the JSON alone; nothing is stored in the library.
            openViewer(MyLibraryManager.makeDownloadSerial(obj), MyLibraryManager.makeSerialSplit(obj), null)
            return
        }
        val book = MyLibraryManager.makeDownloadBook(obj)
        var series: SeriesDTO? = null
        // An entry with a series number opens as a volume; its book gets type 8, a type that
        // hasDepth treats as a series.
        if (!book.series_num.isNullOrEmpty()) {
            series = SeriesDTO()
            MyLibraryManager.convertDownloadDTO2SeriesDTO(book, series)
            book.service_type = 8
        }
        openViewer(book, null, series)
    }

    /**
     * The store page's bridge. down(cb) stores and downloads the books of a purchase, one request
     * at a time.
     */
    inner class MelvetoApp {
        @Volatile
        var scripting = false

        @JavascriptInterface
        fun getOs(): String = "android"

        @JavascriptInterface
        fun getDeveloper(): String = BookPlayer.DEVELOPER

        @JavascriptInterface
        fun getVersion(): String = BookPlayer.VERSION

        @JavascriptInterface
        fun getVersionInt(): String = BookPlayer.VERSION_INT.toString()

        @JavascriptInterface
        fun getSerial_num(): String = pref.serial_num ?: ""

        @JavascriptInterface
        fun setSerial_num(serialNum: String?) {
            pref.serial_num = serialNum
            pref.save()
        }

        @JavascriptInterface
        fun getDevicekey(): String = pref.device_key?.replace("-", "") ?: ""

        @JavascriptInterface
        fun setMelvetoSession(id: String?, memberNum: String?, closeYN: Boolean) {
            if (!id.isNullOrEmpty()) pref.loginId = id
            if (!memberNum.isNullOrEmpty()) pref.memberNum = memberNum
            pref.save()
            BookPlayer.registerMelvetoMemberDeviceInfo()
        }

        @JavascriptInterface
        fun down(cb: String?) {
            // Calls that arrive while scripting is true, or with an empty callback, are dropped.
            if (scripting || cb.isNullOrEmpty()) return
            scripting = true
            // Posted, since this method runs on the WebView's thread and the task is started on
            // the main thread.
            postHandler.post { MelvetoAppDownCbTask(this@BookShelfActivity, this).execute(cb) }
        }
    }

    companion object {
        private const val TAG_BOOK_LIST = "bookList"
        private const val TAG_NAVI_DRAW = "naviDraw"

        /**
         * There is no request code 5 here; onActivityResult gives 5 to the image upload.
         */
        private const val REQUEST_INIT_MAIN_SELECT = 1
        private const val REQUEST_FREE_SAMPLE = 2
        private const val REQUEST_USER_FILE = 3
        private const val REQUEST_NUMBER_CODE = 4
        private const val REQUEST_QR_CODE = 6

        private const val MENU_SEARCH = 1
        private const val MENU_EDIT = 2
        private const val MENU_LIST_OR_GRID = 3
        private const val MENU_FREE_SAMPLE = 4
        private const val MENU_USER_FILE = 5
        private const val MENU_ACCESS_TERMS = 6
        private const val MENU_PRIVACY_POLICY = 7
        private const val MENU_LOGIN = 8

        // Store pages (mRoute pages of the store, as the shortcut and detail pages use).
        private const val STORE_URL_MELVETO = "https://www.shop.example/mRoute.asp?site=shop"
        private const val STORE_URL_WEBSTORY = "https://www.ebookstore.example/mRoute.asp?site=stories"
        private const val STORE_URL_WEBTOON = "https://www.ebookstore.example/mRoute.asp?site=webtoon"
        private const val STORE_URL_FREE_GIFT = "https://www.shop.example/mRoute.asp?site=shop&page_type=freegift"
        private const val LOGIN_URL = "https://www.shop.example/mRoute.asp?site=shop&page_type=login"
        /**
         * Hosts of the two base pages; the webtoon, free-gift and login pages share one of these
         * hosts, so they load inside the view.
         */
        private val STORE_HOSTS = listOf(STORE_URL_MELVETO, STORE_URL_WEBSTORY).map { Uri.parse(it).host }

        // Lend address of a book code (number code, bcode link, scanned app link).
        private const val BOOKLIVE_CODE_URL = "https://www.booklive.example/app/bcode.asp?bcode="
    }
}
