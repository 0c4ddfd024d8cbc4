package com.melveto.epubreader;

import com.melveto.epub.NavPoint;
import com.melveto.sunny.TocItem;

/**
 * A table of contents entry of an EPUB, built from a nav map entry. pageIndex and heightIndex
 * are the place of its anchor inside its content; total and totalHeight add the pages and
 * heights of the contents before it, so they place it in the whole book (0-based page).
 */
public class EpubTocItem extends TocItem {
	private int pageIndex;
	private int heightIndex;
	private int totalHeight;

	public EpubTocItem(int depth, NavPoint navPoint) {
		super(depth, navPoint.getNavLabel(), navPoint.getContent(), 0);
	}

	public String getNavLabel() {
		return label;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setHeightIndex(int heightIndex) {
		this.heightIndex = heightIndex;
	}

	/**
	 * Places the entry after the given number of pages of earlier contents. It is called again on
	 * every recalculation, so it sets the total from pageIndex rather than adding to the last one.
	 */
	public void addTotal(int pageCountBefore) {
		page = pageIndex + pageCountBefore;
	}

	public void addTotalHeight(int heightBefore) {
		totalHeight = heightIndex + heightBefore;
	}

	public int getTotal() {
		return page;
	}

	public int getTotalHeight() {
		return totalHeight;
	}
}
