package com.melveto.bookplayer;

/**
 * A font the EPUB viewer can use. fileName (the file's name without extension) is the key kept in
 * Preference.fontName and given to the engine as the family name.
 */
public class Font {
	private String fontName;
	private String fileName;
	private String path;

	public Font(String fontName, String path) {
		this.fontName = fontName;
		this.path = path;
		String name = new java.io.File(path).getName();
		int dot = name.lastIndexOf('.');
		this.fileName = dot > 0 ? name.substring(0, dot) : name;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}
}
