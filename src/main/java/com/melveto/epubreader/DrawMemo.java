package com.melveto.epubreader;

import android.graphics.Rect;

/**
 * A selection the engine has drawn on the page (content, object range, rectangle on the view),
 * kept so a memo button can be drawn on it.
 */
public class DrawMemo {
	private final String content;
	private final long start;
	private final long end;
	private final Rect rect;

	public DrawMemo(String content, long start, long end, Rect rect) {
		this.content = content;
		this.start = start;
		this.end = end;
		this.rect = rect;
	}

	public String getContent() {
		return content;
	}

	public int getStart() {
		return (int) start;
	}

	public int getEnd() {
		return (int) end;
	}

	public Rect getRect() {
		return rect;
	}
}
