package com.melveto.epub;

/**
 * One spine itemref: the manifest id and the item's href relative to the OPF ("Text/ch1.xhtml").
 */
public class ItemRef {
	private String idref;
	private String href;

	public String getIdref() {
		return idref;
	}

	public void setIdref(String idref) {
		this.idref = idref;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
