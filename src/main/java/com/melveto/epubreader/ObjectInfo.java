package com.melveto.epubreader;

import android.graphics.Rect;

/**
 * What lies under a point of the page, as the engine finds it: the content, the object index,
 * its kind, its rectangle on the view, the image or link target (src) and its text.
 */
public class ObjectInfo {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_LINK = 2;

	private String content;
	private long objectIndex;
	private int type;
	private Rect rect;
	private String src;
	private String text;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getObjectIndex() {
		return objectIndex;
	}

	public void setObjectIndex(long objectIndex) {
		this.objectIndex = objectIndex;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
