package com.melveto.bookplayer;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's folders, its font list and the server pages that no other class names.
 * The constructor must not touch BookPlayer.getInstance(): that getter builds this object.
 */
public class AppEnvironment {
	public static final String NOTICE_URL = "https://www.ebookstore.example/xml/app_notice.asp?os=android";
	public static final String MELVETO_INIT_SAMPLE = "https://www.ebookstore.example/xml/init_sample_list.asp?os=android";
	public static final String MELVETO_FREE_SAMPLE = "https://www.ebookstore.example/xml/free_sample_list.asp?os=android";
	public static final String BOOKFILE_CERTIFICATE_PAGE = "https://www.ebookstore.example/xml/book_file_certificate.asp";
	public static final String BOOKFILE_CERTIFICATE_I_PAGE = "https://www.ebookstore.example/xml/book_file_certificate_i.asp";
	public static final String SERIAL_CERTIFICATE_PAGE = "https://www.ebookstore.example/xml/serial_file_certificate.asp";
	public static final String VERSION_CHECK_URL = "https://www.ebookstore.example/xml/app_version.asp?os=android&developer=" + BookPlayer.DEVELOPER;

	/**
	 * The one switch for every server the app names: the system property "melveto.server"
	 * (e.g. "http://127.0.0.1:8080"). When set, "https://HOST/PATH?Q" is fetched as
	 * "<server>/HOST/PATH?Q"; when unset the URL is used as written. URLs already on the server
	 * and non-http URLs are left alone.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("melveto.server", "");
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int i = url == null ? -1 : url.indexOf("://");
		if (server.isEmpty() || i < 0 || url.startsWith(server) || !url.regionMatches(true, 0, "http", 0, 4)) {
			return url;
		}
		return server + "/" + url.substring(i + 3);
	}

	private final String defaultBookImgPath;
	private final String defaultBookImgPathI;
	private final String defaultBookshelfPath;
	private final String defaultBookshelfPathI;
	private final File extSdCardDataDir;
	private final String sdCardBookshelfPath;
	private final String externalFontPath2;

	public AppEnvironment(Context context) {
		File files = context.getFilesDir();
		defaultBookImgPath = new File(files, "bookimg").getAbsolutePath();
		defaultBookImgPathI = new File(files, "bookimgI").getAbsolutePath();
		defaultBookshelfPath = new File(files, "bookshelf").getAbsolutePath();
		defaultBookshelfPathI = new File(files, "bookshelfI").getAbsolutePath();

		// A second external files folder is a removable card.
		File[] dirs = context.getExternalFilesDirs(null);
		extSdCardDataDir = dirs != null && dirs.length > 1 ? dirs[1] : null;
		sdCardBookshelfPath = extSdCardDataDir == null ? null : new File(extSdCardDataDir, "bookshelf").getAbsolutePath();

		File external = context.getExternalFilesDir(null);
		externalFontPath2 = new File(external != null ? external : files, "fonts").getAbsolutePath();
	}

	public String getDefaultBookImgPath() {
		return defaultBookImgPath;
	}

	public String getDefaultBookImgPathI() {
		return defaultBookImgPathI;
	}

	public String getDefaultBookshelfPath() {
		return defaultBookshelfPath;
	}

	public String getDefaultBookshelfPathI() {
		return defaultBookshelfPathI;
	}

	public File getExtSdCardDataDir() {
		return extSdCardDataDir;
	}

	public String getSdCardBookshelfPath() {
		return sdCardBookshelfPath;
	}

	public String getExternalFontPath2() {
		return externalFontPath2;
	}

	/**
	 * @param viewType 3 while an EPUB is open: the list then starts with the book's own font;
	 *                 any other value lists the font files only
	 * @return the built-in fonts, the other fonts in filesDir (downloaded KoPub fonts) and the
	 * fonts the user imported
	 */
	public ArrayList<Font> getFontList(Context ctx, int viewType) {
		ArrayList<Font> list = new ArrayList<>();
		if (viewType == 3) {
			String original = ctx.getString(R.string.original_font);
			list.add(new Font(original, original));
		}
		File files = ctx.getFilesDir();
		String[][] builtIn = {
				{"나눔고딕", BookPlayer.NUNUM_GOTHIC},
				{"나눔명조", BookPlayer.NANUM_MYEONGJO},
				{"KoPub돋움체 Medium", BookPlayer.KOPUB_DOTUM_MEDIUM}};
		ArrayList<String> names = new ArrayList<>();
		for (String[] f : builtIn) {
			File file = new File(files, f[1] + ".ttf");
			names.add(file.getName());
			if (file.exists()) {
				list.add(new Font(f[0], file.getAbsolutePath()));
			}
		}
		addFonts(list, files, names);
		addFonts(list, new File(externalFontPath2), names);
		return list;
	}

	private static void addFonts(ArrayList<Font> list, File folder, ArrayList<String> skip) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			String lower = name.toLowerCase(Locale.ROOT);
			if (file.isFile() && !skip.contains(name) && (lower.endsWith(".ttf") || lower.endsWith(".otf"))) {
				Font font = new Font(null, file.getAbsolutePath());
				font.setFontName(font.getFileName());
				list.add(font);
			}
		}
	}
}
