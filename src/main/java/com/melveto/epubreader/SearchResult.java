package com.melveto.epubreader;

import java.util.ArrayList;

/**
 * One search hit as listed by SearchActivity: the content (EPUB) or page (1-based), the object
 * where it starts, its quotation, the match rectangles and order (PDF) and the place in the book
 * as a percentage text.
 */
public class SearchResult {
	private String fileName;
	private int pageNum;
	private long objectCount;
	private String qutation;
	private ArrayList<float[]> rectList;
	private int order;
	private String percentage;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public long getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(long objectCount) {
		this.objectCount = objectCount;
	}

	public String getQutation() {
		return qutation;
	}

	public void setQutation(String qutation) {
		this.qutation = qutation;
	}

	public ArrayList<float[]> getRectList() {
		return rectList;
	}

	public void setRectList(ArrayList<float[]> rectList) {
		this.rectList = rectList;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
}
