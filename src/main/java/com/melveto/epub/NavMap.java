package com.melveto.epub;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents of a book (NCX navMap or EPUB 3 nav), flattened in reading order with
 * each entry's depth.
 */
public class NavMap {
	private final List<NavMapItem> datas = new ArrayList<>();

	public List<NavMapItem> getDatas() {
		return datas;
	}
}
