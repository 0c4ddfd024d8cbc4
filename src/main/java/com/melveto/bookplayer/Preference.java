/*
 * Loads every app setting from the private "melveto_preference" store into one field each, once,
 * in the constructor, with a fixed default for any key that has never been written. The getters
 * and setters then work only on those fields in memory, so a change made through a setter is lost
 * unless save() or ttsSave() runs before the object is dropped. Each key string must be spelled
 * the same in the constructor and in save(); a key renamed in only one place loads as its default
 * on the next start. Three Sort fields and the page-turn effect are held as objects but stored as
 * their int codes.
 */
package com.melveto.bookplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.core.content.ContextCompat;

import com.melveto.epubreader.EpubSetting;
import com.melveto.mylibrary.Sort;

/**
 * Every setting of the app, kept in SharedPreferences. The setters change only this object:
 * save() writes all settings, ttsSave() only the read-aloud ones.
 * The constructor must not touch BookPlayer.getInstance(): that getter builds this object.
 */
public class Preference {
	/**
	 * The one store handle, opened in the constructor; both save methods start their editors from
	 * it, so they write to the same file the constructor read.
	 */
	private final SharedPreferences prefs;

	/**
	 * Null by default; putString with a null value removes the key, so a null kept here loads as
	 * null again.
	 */
	private String device_key;
	private String gcmToken;
	private int versionInt;
	private boolean registerPmsDevice;
	private boolean isReceiveMelvetoNotification;
	private boolean isReceiveLibraryNotification;
	private String b2bmid;
	/**
	 * Stored and read under the key "serial_num", the field's own name, like every other field
	 * here.
	 */
	private String serial_num;
	private String loginId;
	/**
	 * Defaults to "" rather than null; MelvetoURLUtil.appendMemberNum treats both null and "" as
	 * nobody signed in and then leaves URLs unchanged.
	 */
	private String memberNum;
	private boolean isUseGooglePlaySerivce;
	private boolean isUseSyncReadInfo;
	private boolean isFirstPermissionCheck;
	private boolean lockBookshelfApp;
	/**
	 * Null until set; it is saved like the other strings, with no transform applied here.
	 */
	private String lockPassword;
	private boolean isInstalledFontV2;
	private boolean isInstallTTSVoice;
	private boolean isCheckedWelcomePage;
	private boolean checkedMainPageSetting;
	private int initMainPage;
	private boolean downloadFreeBook;
	private String bookFileDownloadLocation;
	private String bookFileDownloadLocationI;
	private boolean dontShowB2BDialog;
	// The free-gift date (FreegiftNewDate) when the user last opened the free-gift page.
	private String freegiftNewDate;
	private String bookshelfName;
	/**
	 * Held as a Sort but stored as defaultSort.code(); the constructor turns the stored int back
	 * into a Sort through Sort.Companion.intOf.
	 */
	private Sort defaultSort;
	private Sort defaultSerialSort;
	private Sort defaultSeriesSort;
	/**
	 * An int despite the boolean-style name; it is stored with putInt and read with getInt, so its
	 * type must stay int in both places.
	 */
	private int isListOrThumnail;
	private boolean isReadBookYn;
	private int viewerTheme;
	private int backgroundColor;
	/**
	 * Compared with Font.getFileName(), the font file's name without extension; the default is
	 * BookPlayer.KOPUB_DOTUM_MEDIUM, the same base name that AppEnvironment.getFontList gives the
	 * built-in KoPub font file.
	 */
	private String fontName;
	/**
	 * Kept as text with its unit ("12pt" by default), and minLineHeight likewise ("1.8em"), so
	 * callers must keep the unit in the string they set.
	 */
	private String fontSize;
	private String minLineHeight;
	private boolean isUseCssFontFamily;
	private boolean isMustUseOnlyThisFont;
	private int textAlign;
	private boolean isUseOnlyThisTextAlign;
	private int leftRightMargin;
	private int topBottomMargin;
	private int centerMargin;
	/**
	 * The only float setting; it is read with getFloat and written with putFloat, and the two must
	 * stay the same type or reading the key fails.
	 */
	private float screenBrightness;
	private boolean isAutoBrithness;
	/**
	 * Stored as its code; see the constructor for how an unknown stored code is read back.
	 */
	private NextPageEffect nextPageEffect;
	private int pageDirection;
	private boolean isPageMoveOnVolumeKey;
	private boolean isWakeMode;
	private boolean isViewBrightControlOnTouch;
	private boolean isScrollView;
	private boolean isTwoPageViewOnTabletMode;
	private int viewerAddInfoLeft;
	private int viewerAddInfoRight;
	private int fixedOrientation;
	private boolean isEnableRotate;
	private int highlighterPenColor;
	private int scrapSort;
	private boolean isInstalledKopubFonts;
	private boolean isScrollViewPdf;
	private boolean isTwoPageViewPdf;
	private int leftComicsPageDirection;
	private int rightComicsPageDirection;
	private int pdfPageScale;
	private int pdfPageFocus;
	private boolean isEnableVibration;
	private boolean isAudioViewCoverImage;
	private int playOnce;
	private int ttsLang;
	private int ttsSpk;
	private int ttsSpeed;
	private boolean isTtsSpkRichadDownload;
	private int shareImageRatio;
	private int shareImageFont;
	private int shareImageFontSize;
	private int shareImageFontColor;
	private int shareImageFontAlign;
	private int shareImagePosition;
	private String shareImageBackgroundUri;

	/**
	 * Reads each key with a default that applies only while the key is absent from the store, so a
	 * key saved once, even with a default value, always comes back as saved.
	 */
	public Preference(Context context) {
		// MODE_PRIVATE keeps the store readable only by this app.
		prefs = context.getSharedPreferences("melveto_preference", Context.MODE_PRIVATE);
		device_key = prefs.getString("device_key", null);
		gcmToken = prefs.getString("gcmToken", null);
		versionInt = prefs.getInt("versionInt", 0);
		registerPmsDevice = prefs.getBoolean("registerPmsDevice", false);
		isReceiveMelvetoNotification = prefs.getBoolean("isReceiveMelvetoNotification", true);
		isReceiveLibraryNotification = prefs.getBoolean("isReceiveLibraryNotification", true);
		b2bmid = prefs.getString("b2bmid", null);
		serial_num = prefs.getString("serial_num", null);
		loginId = prefs.getString("loginId", "");
		memberNum = prefs.getString("memberNum", "");
		isUseGooglePlaySerivce = prefs.getBoolean("isUseGooglePlaySerivce", true);
		isUseSyncReadInfo = prefs.getBoolean("isUseSyncReadInfo", true);
		isFirstPermissionCheck = prefs.getBoolean("isFirstPermissionCheck", true);
		lockBookshelfApp = prefs.getBoolean("lockBookshelfApp", false);
		lockPassword = prefs.getString("lockPassword", null);
		isInstalledFontV2 = prefs.getBoolean("isInstalledFontV2", false);
		isInstallTTSVoice = prefs.getBoolean("isInstallTTSVoice", false);
		isCheckedWelcomePage = prefs.getBoolean("isCheckedWelcomePage", false);
		checkedMainPageSetting = prefs.getBoolean("checkedMainPageSetting", false);
		initMainPage = prefs.getInt("initMainPage", 1);
		downloadFreeBook = prefs.getBoolean("downloadFreeBook", false);
		bookFileDownloadLocation = prefs.getString("bookFileDownloadLocation", "");
		bookFileDownloadLocationI = prefs.getString("bookFileDownloadLocationI", "");
		dontShowB2BDialog = prefs.getBoolean("dontShowB2BDialog", false);
		freegiftNewDate = prefs.getString("freegiftNewDate", "");
		// The default bookshelf name is a fixed literal, used until the user renames the shelf and
		// save() runs.
		bookshelfName = prefs.getString("bookshelfName", "기본책장");
		// The default is passed as an int code, so with an empty store each of the three sorts
		// starts from its own code: DOWNLOAD, SERIAL_ASC and SERIES_ASC.
		defaultSort = Sort.Companion.intOf(prefs.getInt("defaultSort", Sort.DOWNLOAD.code()));
		defaultSerialSort = Sort.Companion.intOf(prefs.getInt("defaultSerialSort", Sort.SERIAL_ASC.code()));
		defaultSeriesSort = Sort.Companion.intOf(prefs.getInt("defaultSeriesSort", Sort.SERIES_ASC.code()));
		isListOrThumnail = prefs.getInt("isListOrThumnail", 0);
		isReadBookYn = prefs.getBoolean("isReadBookYn", false);
		viewerTheme = prefs.getInt("viewerTheme", 1);
		// This default needs the Context: the color resource is turned into its color int at load
		// time, and that int is what save() later stores.
		backgroundColor = prefs.getInt("backgroundColor", ContextCompat.getColor(context, R.color.viewerBackgroundColor1));
		fontName = prefs.getString("fontName", BookPlayer.KOPUB_DOTUM_MEDIUM);
		fontSize = prefs.getString("fontSize", "12pt");
		minLineHeight = prefs.getString("minLineHeight", "1.8em");
		isUseCssFontFamily = prefs.getBoolean("isUseCssFontFamily", false);
		isMustUseOnlyThisFont = prefs.getBoolean("isMustUseOnlyThisFont", false);
		textAlign = prefs.getInt("textAlign", 0);
		isUseOnlyThisTextAlign = prefs.getBoolean("isUseOnlyThisTextAlign", false);
		// Each margin default is twice the step BookPlayer returns; with a step of 10 this gives
		// 20. centerMargin reuses the left-right step, not the top-bottom one.
		leftRightMargin = prefs.getInt("leftRightMargin", 2 * BookPlayer.getLeftRightMarginIncrease());
		topBottomMargin = prefs.getInt("topBottomMargin", 2 * BookPlayer.getTopBottomMarginIncrease());
		centerMargin = prefs.getInt("centerMargin", 2 * BookPlayer.getLeftRightMarginIncrease());
		screenBrightness = prefs.getFloat("screenBrightness", 0.5f);
		isAutoBrithness = prefs.getBoolean("isAutoBrithness", true);
		// fromCode maps any code outside 0..2 to SLIDE, so a stored 7 loads as SLIDE and the next
		// save() writes 1 in its place.
		nextPageEffect = NextPageEffect.fromCode(prefs.getInt("nextPageEffect", NextPageEffect.SLIDE.getCode()));
		pageDirection = prefs.getInt("pageDirection", 0);
		isPageMoveOnVolumeKey = prefs.getBoolean("isPageMoveOnVolumeKey", false);
		isWakeMode = prefs.getBoolean("isWakeMode", false);
		isViewBrightControlOnTouch = prefs.getBoolean("isViewBrightControlOnTouch", false);
		isScrollView = prefs.getBoolean("isScrollView", false);
		isTwoPageViewOnTabletMode = prefs.getBoolean("isTwoPageViewOnTabletMode", false);
		viewerAddInfoLeft = prefs.getInt("viewerAddInfoLeft", BookPlayer.ADD_INFO_CHAPTER);
		viewerAddInfoRight = prefs.getInt("viewerAddInfoRight", BookPlayer.ADD_INFO_PAGE);
		// Uses the platform's portrait constant, so fixedOrientation holds Configuration
		// orientation values.
		fixedOrientation = prefs.getInt("fixedOrientation", Configuration.ORIENTATION_PORTRAIT);
		isEnableRotate = prefs.getBoolean("isEnableRotate", true);
		// The highlight pen defaults to ViewerEnvironment's yellow constant.
		highlighterPenColor = prefs.getInt("highlighterPenColor", ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW);
		scrapSort = prefs.getInt("scrapSort", 0);
		isInstalledKopubFonts = prefs.getBoolean("isInstalledKopubFonts", false);
		isScrollViewPdf = prefs.getBoolean("isScrollViewPdf", false);
		isTwoPageViewPdf = prefs.getBoolean("isTwoPageViewPdf", false);
		leftComicsPageDirection = prefs.getInt("leftComicsPageDirection", 0);
		rightComicsPageDirection = prefs.getInt("rightComicsPageDirection", 1);
		pdfPageScale = prefs.getInt("pdfPageScale", 0);
		pdfPageFocus = prefs.getInt("pdfPageFocus", 0);
		isEnableVibration = prefs.getBoolean("isEnableVibration", false);
		isAudioViewCoverImage = prefs.getBoolean("isAudioViewCoverImage", true);
		playOnce = prefs.getInt("playOnce", 0);
		ttsLang = prefs.getInt("ttsLang", 0);
		ttsSpk = prefs.getInt("ttsSpk", 0);
		// Read-aloud speed defaults to 100; this and the other three read-aloud keys are the ones
		// ttsSave() also writes.
		ttsSpeed = prefs.getInt("ttsSpeed", 100);
		isTtsSpkRichadDownload = prefs.getBoolean("isTtsSpkRichadDownload", false);
		shareImageRatio = prefs.getInt("shareImageRatio", BookPlayer.SHARE_IMAGE_RATIO_SQUARE);
		shareImageFont = prefs.getInt("shareImageFont", BookPlayer.SHARE_IMAGE_FONT_BASIC);
		shareImageFontSize = prefs.getInt("shareImageFontSize", BookPlayer.SHARE_IMAGE_FONT_SIZE_MEDIUM);
		shareImageFontColor = prefs.getInt("shareImageFontColor", BookPlayer.SHARE_IMAGE_FONT_COLOR_WHITE);
		shareImageFontAlign = prefs.getInt("shareImageFontAlign", BookPlayer.SHARE_IMAGE_ALIGN_JUSTIFY);
		shareImagePosition = prefs.getInt("shareImagePosition", 1);
		// Defaults to "", so callers can tell "no background picked" by an empty string rather
		// than null.
		shareImageBackgroundUri = prefs.getString("shareImageBackgroundUri", "");
	}

	/**
	 * Writes every field, under the same keys the constructor reads, into one editor, so all
	 * settings are stored together in a single apply.
	 */
	public void save() {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("device_key", device_key);
		e.putString("gcmToken", gcmToken);
		e.putInt("versionInt", versionInt);
		e.putBoolean("registerPmsDevice", registerPmsDevice);
		e.putBoolean("isReceiveMelvetoNotification", isReceiveMelvetoNotification);
		e.putBoolean("isReceiveLibraryNotification", isReceiveLibraryNotification);
		e.putString("b2bmid", b2bmid);
		e.putString("serial_num", serial_num);
		e.putString("loginId", loginId);
		e.putString("memberNum", memberNum);
		e.putBoolean("isUseGooglePlaySerivce", isUseGooglePlaySerivce);
		e.putBoolean("isUseSyncReadInfo", isUseSyncReadInfo);
		e.putBoolean("isFirstPermissionCheck", isFirstPermissionCheck);
		e.putBoolean("lockBookshelfApp", lockBookshelfApp);
		e.putString("lockPassword", lockPassword);
		e.putBoolean("isInstalledFontV2", isInstalledFontV2);
		e.putBoolean("isInstallTTSVoice", isInstallTTSVoice);
		e.putBoolean("isCheckedWelcomePage", isCheckedWelcomePage);
		e.putBoolean("checkedMainPageSetting", checkedMainPageSetting);
		e.putInt("initMainPage", initMainPage);
		e.putBoolean("downloadFreeBook", downloadFreeBook);
		e.putString("bookFileDownloadLocation", bookFileDownloadLocation);
		e.putString("bookFileDownloadLocationI", bookFileDownloadLocationI);
		e.putBoolean("dontShowB2BDialog", dontShowB2BDialog);
		e.putString("freegiftNewDate", freegiftNewDate);
		e.putString("bookshelfName", bookshelfName);
		// code() is called on each Sort field, so the Sort setters must never be given null, or
		// save() throws before anything is written.
		e.putInt("defaultSort", defaultSort.code());
		e.putInt("defaultSerialSort", defaultSerialSort.code());
		e.putInt("defaultSeriesSort", defaultSeriesSort.code());
		e.putInt("isListOrThumnail", isListOrThumnail);
		e.putBoolean("isReadBookYn", isReadBookYn);
		e.putInt("viewerTheme", viewerTheme);
		e.putInt("backgroundColor", backgroundColor);
		e.putString("fontName", fontName);
		e.putString("fontSize", fontSize);
		e.putString("minLineHeight", minLineHeight);
		e.putBoolean("isUseCssFontFamily", isUseCssFontFamily);
		e.putBoolean("isMustUseOnlyThisFont", isMustUseOnlyThisFont);
		e.putInt("textAlign", textAlign);
		e.putBoolean("isUseOnlyThisTextAlign", isUseOnlyThisTextAlign);
		e.putInt("leftRightMargin", leftRightMargin);
		e.putInt("topBottomMargin", topBottomMargin);
		e.putInt("centerMargin", centerMargin);
		// The float is written with putFloat to match the getFloat in the constructor.
		e.putFloat("screenBrightness", screenBrightness);
		e.putBoolean("isAutoBrithness", isAutoBrithness);
		// Stores the enum as its code, the value that fromCode reads back; nextPageEffect must be
		// non-null here for the same reason as the Sort fields.
		e.putInt("nextPageEffect", nextPageEffect.getCode());
		e.putInt("pageDirection", pageDirection);
		e.putBoolean("isPageMoveOnVolumeKey", isPageMoveOnVolumeKey);
		e.putBoolean("isWakeMode", isWakeMode);
		e.putBoolean("isViewBrightControlOnTouch", isViewBrightControlOnTouch);
		e.putBoolean("isScrollView", isScrollView);
		e.putBoolean("isTwoPageViewOnTabletMode", isTwoPageViewOnTabletMode);
		e.putInt("viewerAddInfoLeft", viewerAddInfoLeft);
		e.putInt("viewerAddInfoRight", viewerAddInfoRight);
		e.putInt("fixedOrientation", fixedOrientation);
		e.putBoolean("isEnableRotate", isEnableRotate);
		e.putInt("highlighterPenColor", highlighterPenColor);
		e.putInt("scrapSort", scrapSort);
		e.putBoolean("isInstalledKopubFonts", isInstalledKopubFonts);
		e.putBoolean("isScrollViewPdf", isScrollViewPdf);
		e.putBoolean("isTwoPageViewPdf", isTwoPageViewPdf);
		e.putInt("leftComicsPageDirection", leftComicsPageDirection);
		e.putInt("rightComicsPageDirection", rightComicsPageDirection);
		e.putInt("pdfPageScale", pdfPageScale);
		e.putInt("pdfPageFocus", pdfPageFocus);
		e.putBoolean("isEnableVibration", isEnableVibration);
		e.putBoolean("isAudioViewCoverImage", isAudioViewCoverImage);
		e.putInt("playOnce", playOnce);
		e.putInt("ttsLang", ttsLang);
		e.putInt("ttsSpk", ttsSpk);
		e.putInt("ttsSpeed", ttsSpeed);
		e.putBoolean("isTtsSpkRichadDownload", isTtsSpkRichadDownload);
		e.putInt("shareImageRatio", shareImageRatio);
		e.putInt("shareImageFont", shareImageFont);
		e.putInt("shareImageFontSize", shareImageFontSize);
		e.putInt("shareImageFontColor", shareImageFontColor);
		e.putInt("shareImageFontAlign", shareImageFontAlign);
		e.putInt("shareImagePosition", shareImagePosition);
		e.putString("shareImageBackgroundUri", shareImageBackgroundUri);
		// apply() updates the store in memory at once and writes to disk in the background, so
		// save() returns without waiting for the disk and a write failure is not reported.
		e.apply();
	}

	/**
	 * Writes only the four read-aloud keys; changes made through other setters since the last
	 * save() stay in memory only and are lost if save() never runs.
	 */
	public void ttsSave() {
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("ttsLang", ttsLang);
		e.putInt("ttsSpk", ttsSpk);
		e.putInt("ttsSpeed", ttsSpeed);
		e.putBoolean("isTtsSpkRichadDownload", isTtsSpkRichadDownload);
		// Same background apply as in save(); the four keys are also written by save(), so calling
		// both just stores the same values twice.
		e.apply();
	}

	/**
	 * Derived from isScrollView and isTwoPageViewOnTabletMode; scroll wins.
	 */
	public int getEpubPageView() {
		// With both flags set, for example after setScrollView(true) and
		// setTwoPageViewOnTabletMode(true), the result is SCROLL_VIEW and the two-page flag has no
		// effect.
		if (isScrollView) {
			return EpubSetting.SCROLL_VIEW;
		}
		// Only when scrolling is off does the tablet flag choose between the two-page and one-page
		// layout.
		return isTwoPageViewOnTabletMode ? EpubSetting.TWO_PAGE_VIEW : EpubSetting.ONE_PAGE_VIEW;
	}

	public String getDevice_key() {
		return device_key;
	}

	/**
	 * Like every setter here, this only changes the field; nothing reaches the store until save().
	 */
	public void setDevice_key(String device_key) {
		this.device_key = device_key;
	}

	public String getGcmToken() {
		return gcmToken;
	}

	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}

	public int getVersionInt() {
		return versionInt;
	}

	public void setVersionInt(int versionInt) {
		this.versionInt = versionInt;
	}

	/**
	 * Named get rather than is, unlike most boolean getters in this class, so callers must use
	 * this exact name.
	 */
	public boolean getRegisterPmsDevice() {
		return registerPmsDevice;
	}

	public void setRegisterPmsDevice(boolean registerPmsDevice) {
		this.registerPmsDevice = registerPmsDevice;
	}

	public boolean isReceiveMelvetoNotification() {
		return isReceiveMelvetoNotification;
	}

	public void setReceiveMelvetoNotification(boolean isReceiveMelvetoNotification) {
		this.isReceiveMelvetoNotification = isReceiveMelvetoNotification;
	}

	public boolean isReceiveLibraryNotification() {
		return isReceiveLibraryNotification;
	}

	public void setReceiveLibraryNotification(boolean isReceiveLibraryNotification) {
		this.isReceiveLibraryNotification = isReceiveLibraryNotification;
	}

	public String getB2bmid() {
		return b2bmid;
	}

	public void setB2bmid(String b2bmid) {
		this.b2bmid = b2bmid;
	}

	public String getSerial_num() {
		return serial_num;
	}

	public void setSerial_num(String serial_num) {
		this.serial_num = serial_num;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getMemberNum() {
		return memberNum;
	}

	/**
	 * Sets the member number as given; no braces are added here, so whatever form is passed is the
	 * form later saved and read.
	 */
	public void setMemberNum(String memberNum) {
		this.memberNum = memberNum;
	}

	public boolean isUseGooglePlaySerivce() {
		return isUseGooglePlaySerivce;
	}

	public void setUseGooglePlaySerivce(boolean isUseGooglePlaySerivce) {
		this.isUseGooglePlaySerivce = isUseGooglePlaySerivce;
	}

	public boolean isUseSyncReadInfo() {
		return isUseSyncReadInfo;
	}

	public void setUseSyncReadInfo(boolean isUseSyncReadInfo) {
		this.isUseSyncReadInfo = isUseSyncReadInfo;
	}

	public boolean isFirstPermissionCheck() {
		return isFirstPermissionCheck;
	}

	public void setFirstPermissionCheck(boolean isFirstPermissionCheck) {
		this.isFirstPermissionCheck = isFirstPermissionCheck;
	}

	/**
	 * Returns the lock switch only; the password lives separately in lockPassword.
	 */
	public boolean getLockBookshelfApp() {
		return lockBookshelfApp;
	}

	public void setLockBookshelfApp(boolean lockBookshelfApp) {
		this.lockBookshelfApp = lockBookshelfApp;
	}

	public String getLockPassword() {
		return lockPassword;
	}

	public void setLockPassword(String lockPassword) {
		this.lockPassword = lockPassword;
	}

	public boolean isInstalledFontV2() {
		return isInstalledFontV2;
	}

	public void setInstalledFontV2(boolean isInstalledFontV2) {
		this.isInstalledFontV2 = isInstalledFontV2;
	}

	public boolean isInstallTTSVoice() {
		return isInstallTTSVoice;
	}

	public void setInstallTTSVoice(boolean isInstallTTSVoice) {
		this.isInstallTTSVoice = isInstallTTSVoice;
	}

	public boolean isCheckedWelcomePage() {
		return isCheckedWelcomePage;
	}

	public void setCheckedWelcomePage(boolean isCheckedWelcomePage) {
		this.isCheckedWelcomePage = isCheckedWelcomePage;
	}

	public boolean getCheckedMainPageSetting() {
		return checkedMainPageSetting;
	}

	public void setCheckedMainPageSetting(boolean checkedMainPageSetting) {
		this.checkedMainPageSetting = checkedMainPageSetting;
	}

	public int getInitMainPage() {
		return initMainPage;
	}

	public void setInitMainPage(int initMainPage) {
		this.initMainPage = initMainPage;
	}

	public boolean getDownloadFreeBook() {
		return downloadFreeBook;
	}

	public void setDownloadFreeBook(boolean downloadFreeBook) {
		this.downloadFreeBook = downloadFreeBook;
	}

	public String getBookFileDownloadLocation() {
		return bookFileDownloadLocation;
	}

	public void setBookFileDownloadLocation(String bookFileDownloadLocation) {
		this.bookFileDownloadLocation = bookFileDownloadLocation;
	}

	public String getBookFileDownloadLocationI() {
		return bookFileDownloadLocationI;
	}

	public void setBookFileDownloadLocationI(String bookFileDownloadLocationI) {
		this.bookFileDownloadLocationI = bookFileDownloadLocationI;
	}

	public boolean getDontShowB2BDialog() {
		return dontShowB2BDialog;
	}

	public void setDontShowB2BDialog(boolean dontShowB2BDialog) {
		this.dontShowB2BDialog = dontShowB2BDialog;
	}

	public String getFreegiftNewDate() {
		return freegiftNewDate;
	}

	public void setFreegiftNewDate(String freegiftNewDate) {
		this.freegiftNewDate = freegiftNewDate;
	}

	public String getBookshelfName() {
		return bookshelfName;
	}

	public void setBookshelfName(String bookshelfName) {
		this.bookshelfName = bookshelfName;
	}

	public Sort getDefaultSort() {
		return defaultSort;
	}

	/**
	 * Must not be null: save() calls code() on this value.
	 */
	public void setDefaultSort(Sort defaultSort) {
		this.defaultSort = defaultSort;
	}

	public Sort getDefaultSerialSort() {
		return defaultSerialSort;
	}

	public void setDefaultSerialSort(Sort defaultSerialSort) {
		this.defaultSerialSort = defaultSerialSort;
	}

	public Sort getDefaultSeriesSort() {
		return defaultSeriesSort;
	}

	public void setDefaultSeriesSort(Sort defaultSeriesSort) {
		this.defaultSeriesSort = defaultSeriesSort;
	}

	/**
	 * Returns the stored int as is, even though the name reads like a boolean test.
	 */
	public int isListOrThumnail() {
		return isListOrThumnail;
	}

	public void setListOrThumnail(int isListOrThumnail) {
		this.isListOrThumnail = isListOrThumnail;
	}

	public boolean isReadBookYn() {
		return isReadBookYn;
	}

	public void setReadBookYn(boolean isReadBookYn) {
		this.isReadBookYn = isReadBookYn;
	}

	public int getViewerTheme() {
		return viewerTheme;
	}

	public void setViewerTheme(int viewerTheme) {
		this.viewerTheme = viewerTheme;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * The value should be a Font's fileName, since that is how the font list names each font.
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getMinLineHeight() {
		return minLineHeight;
	}

	public void setMinLineHeight(String minLineHeight) {
		this.minLineHeight = minLineHeight;
	}

	public boolean isUseCssFontFamily() {
		return isUseCssFontFamily;
	}

	public void setUseCssFontFamily(boolean isUseCssFontFamily) {
		this.isUseCssFontFamily = isUseCssFontFamily;
	}

	public boolean isMustUseOnlyThisFont() {
		return isMustUseOnlyThisFont;
	}

	public void setMustUseOnlyThisFont(boolean isMustUseOnlyThisFont) {
		this.isMustUseOnlyThisFont = isMustUseOnlyThisFont;
	}

	public int getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}

	public boolean isUseOnlyThisTextAlign() {
		return isUseOnlyThisTextAlign;
	}

	public void setUseOnlyThisTextAlign(boolean isUseOnlyThisTextAlign) {
		this.isUseOnlyThisTextAlign = isUseOnlyThisTextAlign;
	}

	public int getLeftRightMargin() {
		return leftRightMargin;
	}

	public void setLeftRightMargin(int leftRightMargin) {
		this.leftRightMargin = leftRightMargin;
	}

	public int getTopBottomMargin() {
		return topBottomMargin;
	}

	public void setTopBottomMargin(int topBottomMargin) {
		this.topBottomMargin = topBottomMargin;
	}

	public int getCenterMargin() {
		return centerMargin;
	}

	public void setCenterMargin(int centerMargin) {
		this.centerMargin = centerMargin;
	}

	public float getScreenBrightness() {
		return screenBrightness;
	}

	/**
	 * Not clamped here: any float is kept and then stored by save().
	 */
	public void setScreenBrightness(float screenBrightness) {
		this.screenBrightness = screenBrightness;
	}

	public boolean isAutoBrithness() {
		return isAutoBrithness;
	}

	public void setAutoBrithness(boolean isAutoBrithness) {
		this.isAutoBrithness = isAutoBrithness;
	}

	public NextPageEffect getNextPageEffect() {
		return nextPageEffect;
	}

	/**
	 * Must not be null: save() calls getCode() on this value.
	 */
	public void setNextPageEffect(NextPageEffect nextPageEffect) {
		this.nextPageEffect = nextPageEffect;
	}

	public int getPageDirection() {
		return pageDirection;
	}

	public void setPageDirection(int pageDirection) {
		this.pageDirection = pageDirection;
	}

	public boolean isPageMoveOnVolumeKey() {
		return isPageMoveOnVolumeKey;
	}

	public void setPageMoveOnVolumeKey(boolean isPageMoveOnVolumeKey) {
		this.isPageMoveOnVolumeKey = isPageMoveOnVolumeKey;
	}

	public boolean isWakeMode() {
		return isWakeMode;
	}

	public void setWakeMode(boolean isWakeMode) {
		this.isWakeMode = isWakeMode;
	}

	public boolean isViewBrightControlOnTouch() {
		return isViewBrightControlOnTouch;
	}

	public void setViewBrightControlOnTouch(boolean isViewBrightControlOnTouch) {
		this.isViewBrightControlOnTouch = isViewBrightControlOnTouch;
	}

	public boolean isScrollView() {
		return isScrollView;
	}

	/**
	 * Changes the result of getEpubPageView at once, because that value is worked out from the
	 * fields on each call.
	 */
	public void setScrollView(boolean isScrollView) {
		this.isScrollView = isScrollView;
	}

	public boolean isTwoPageViewOnTabletMode() {
		return isTwoPageViewOnTabletMode;
	}

	/**
	 * Has an effect on getEpubPageView only while isScrollView is false.
	 */
	public void setTwoPageViewOnTabletMode(boolean isTwoPageViewOnTabletMode) {
		this.isTwoPageViewOnTabletMode = isTwoPageViewOnTabletMode;
	}

	public int getViewerAddInfoLeft() {
		return viewerAddInfoLeft;
	}

	public void setViewerAddInfoLeft(int viewerAddInfoLeft) {
		this.viewerAddInfoLeft = viewerAddInfoLeft;
	}

	public int getViewerAddInfoRight() {
		return viewerAddInfoRight;
	}

	public void setViewerAddInfoRight(int viewerAddInfoRight) {
		this.viewerAddInfoRight = viewerAddInfoRight;
	}

	public int getFixedOrientation() {
		return fixedOrientation;
	}

	public void setFixedOrientation(int fixedOrientation) {
		this.fixedOrientation = fixedOrientation;
	}

	public boolean isEnableRotate() {
		return isEnableRotate;
	}

	public void setEnableRotate(boolean isEnableRotate) {
		this.isEnableRotate = isEnableRotate;
	}

	public int getHighlighterPenColor() {
		return highlighterPenColor;
	}

	public void setHighlighterPenColor(int highlighterPenColor) {
		this.highlighterPenColor = highlighterPenColor;
	}

	public int getScrapSort() {
		return scrapSort;
	}

	public void setScrapSort(int scrapSort) {
		this.scrapSort = scrapSort;
	}

	public boolean isInstalledKopubFonts() {
		return isInstalledKopubFonts;
	}

	public void setInstalledKopubFonts(boolean isInstalledKopubFonts) {
		this.isInstalledKopubFonts = isInstalledKopubFonts;
	}

	public boolean isScrollViewPdf() {
		return isScrollViewPdf;
	}

	public void setScrollViewPdf(boolean isScrollViewPdf) {
		this.isScrollViewPdf = isScrollViewPdf;
	}

	public boolean isTwoPageViewPdf() {
		return isTwoPageViewPdf;
	}

	public void setTwoPageViewPdf(boolean isTwoPageViewPdf) {
		this.isTwoPageViewPdf = isTwoPageViewPdf;
	}

	public int getLeftComicsPageDirection() {
		return leftComicsPageDirection;
	}

	public void setLeftComicsPageDirection(int leftComicsPageDirection) {
		this.leftComicsPageDirection = leftComicsPageDirection;
	}

	public int getRightComicsPageDirection() {
		return rightComicsPageDirection;
	}

	public void setRightComicsPageDirection(int rightComicsPageDirection) {
		this.rightComicsPageDirection = rightComicsPageDirection;
	}

	public int getPdfPageScale() {
		return pdfPageScale;
	}

	public void setPdfPageScale(int pdfPageScale) {
		this.pdfPageScale = pdfPageScale;
	}

	public int getPdfPageFocus() {
		return pdfPageFocus;
	}

	public void setPdfPageFocus(int pdfPageFocus) {
		this.pdfPageFocus = pdfPageFocus;
	}

	public boolean isEnableVibration() {
		return isEnableVibration;
	}

	public void setEnableVibration(boolean isEnableVibration) {
		this.isEnableVibration = isEnableVibration;
	}

	public boolean isAudioViewCoverImage() {
		return isAudioViewCoverImage;
	}

	public void setAudioViewCoverImage(boolean isAudioViewCoverImage) {
		this.isAudioViewCoverImage = isAudioViewCoverImage;
	}

	public int getPlayOnce() {
		return playOnce;
	}

	public void setPlayOnce(int playOnce) {
		this.playOnce = playOnce;
	}

	public int getTtsLang() {
		return ttsLang;
	}

	/**
	 * This and the next three read-aloud setters are stored by ttsSave() as well as by save().
	 */
	public void setTtsLang(int ttsLang) {
		this.ttsLang = ttsLang;
	}

	public int getTtsSpk() {
		return ttsSpk;
	}

	public void setTtsSpk(int ttsSpk) {
		this.ttsSpk = ttsSpk;
	}

	public int getTtsSpeed() {
		return ttsSpeed;
	}

	/**
	 * Not range-checked here; the value is stored with putInt as given.
	 */
	public void setTtsSpeed(int ttsSpeed) {
		this.ttsSpeed = ttsSpeed;
	}

	public boolean isTtsSpkRichadDownload() {
		return isTtsSpkRichadDownload;
	}

	public void setTtsSpkRichadDownload(boolean isTtsSpkRichadDownload) {
		this.isTtsSpkRichadDownload = isTtsSpkRichadDownload;
	}

	public int getShareImageRatio() {
		return shareImageRatio;
	}

	/**
	 * The share-image setters hold plain ints whose defaults are BookPlayer constants; only save()
	 * stores them.
	 */
	public void setShareImageRatio(int shareImageRatio) {
		this.shareImageRatio = shareImageRatio;
	}

	public int getShareImageFont() {
		return shareImageFont;
	}

	public void setShareImageFont(int shareImageFont) {
		this.shareImageFont = shareImageFont;
	}

	public int getShareImageFontSize() {
		return shareImageFontSize;
	}

	public void setShareImageFontSize(int shareImageFontSize) {
		this.shareImageFontSize = shareImageFontSize;
	}

	public int getShareImageFontColor() {
		return shareImageFontColor;
	}

	public void setShareImageFontColor(int shareImageFontColor) {
		this.shareImageFontColor = shareImageFontColor;
	}

	public int getShareImageFontAlign() {
		return shareImageFontAlign;
	}

	public void setShareImageFontAlign(int shareImageFontAlign) {
		this.shareImageFontAlign = shareImageFontAlign;
	}

	public int getShareImagePosition() {
		return shareImagePosition;
	}

	public void setShareImagePosition(int shareImagePosition) {
		this.shareImagePosition = shareImagePosition;
	}

	public String getShareImageBackgroundUri() {
		return shareImageBackgroundUri;
	}

	/**
	 * The last field save() writes; a new setting needs a field, a read in the constructor, a put
	 * in save() under the same key, and its getter and setter.
	 */
	public void setShareImageBackgroundUri(String shareImageBackgroundUri) {
		this.shareImageBackgroundUri = shareImageBackgroundUri;
	}

}
