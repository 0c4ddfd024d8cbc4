package com.melveto.epubreader;

/**
 * One sentence of a content for read-aloud, as the engine finds it: the content, the page (paged
 * view) or offset (scroll view) it starts on, its object range [start, end) and its text.
 */
public class SentenceText {
	private String content;
	private int page;
	private int offset;
	private long start;
	private long end;
	private String text;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
