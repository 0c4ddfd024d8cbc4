package com.melveto.epub;

/**
 * A nav point: its label text and its target, relative to the OPF ("Text/ch1.xhtml#sec2").
 */
public class NavPoint {
	private String navLabel;
	private String content;

	public String getNavLabel() {
		return navLabel;
	}

	public void setNavLabel(String navLabel) {
		this.navLabel = navLabel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
