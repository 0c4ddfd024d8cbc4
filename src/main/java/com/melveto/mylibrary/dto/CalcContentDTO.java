package com.melveto.mylibrary.dto;

/**
 * Page count and height of one spine item (atindex) of a CalcBookDTO. href is not stored; the
 * reader sets it from the spine.
 */
public class CalcContentDTO {
    private long id;
    private long calc_id;
    private int atindex;
    private int page;
    private int height;
    private String href;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getCalc_id() { return calc_id; }
    public void setCalc_id(long calc_id) { this.calc_id = calc_id; }

    public int getAtindex() { return atindex; }
    public void setAtindex(int atindex) { this.atindex = atindex; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }
}
