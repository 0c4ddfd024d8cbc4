package com.melveto.sunny;

/**
 * One entry of a table of contents: its depth (0 = top level), label, target content (EPUB:
 * "href#anchor") and 0-based page.
 */
public class TocItem {
	protected int depth;
	protected String label;
	protected String content;
	protected int page;

	public TocItem(int depth, String label, String content, int page) {
		this.depth = depth;
		this.label = label;
		this.content = content;
		this.page = page;
	}

	public int getDepth() {
		return depth;
	}

	public String getLabel() {
		return label;
	}

	public String getContent() {
		return content;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
