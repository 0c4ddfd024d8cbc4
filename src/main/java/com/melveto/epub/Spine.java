package com.melveto.epub;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading order of a book: the OPF spine's item references, in order.
 */
public class Spine {
	private final List<ItemRef> datas = new ArrayList<>();

	public List<ItemRef> getDatas() {
		return datas;
	}
}
