/*
 * Holds one stored anchor result as a plain bean, with no logic of its own.
 */
package com.melveto.mylibrary.dto;

/**
 * Page and height of one table-of-contents anchor (link) inside a CalcContentDTO.
 */
public class CalcTocDTO {
    private long id;
    /**
     * The id of the CalcContentDTO row this anchor belongs to.
     */
    private long content_id;
    private String link;
    private int page;
    private int height;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getContent_id() { return content_id; }
    public void setContent_id(long content_id) { this.content_id = content_id; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
