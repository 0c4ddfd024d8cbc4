package com.melveto.epubreader;

import com.melveto.epub.ItemRef;

/**
 * One spine item of an opened book with its measured page count and height and whether the
 * engine holds it laid out. The array of them goes to the engine (setCalcData) with the counts
 * stored from an earlier calculation.
 */
public class SpineItem {
	private final String href;
	private int pageCount;
	private int height;
	private boolean loaded;

	public SpineItem(ItemRef itemRef) {
		this.href = itemRef.getHref();
	}

	public String getHref() {
		return href;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
