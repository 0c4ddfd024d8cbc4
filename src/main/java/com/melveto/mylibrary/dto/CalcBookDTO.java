/*
 * Holds one row of a stored page calculation as a plain bean. book_num, split_num, file_type,
 * expire_code and file_code say which book it is, calc_type names the layout, and content_count,
 * page and height hold the results.
 */
package com.melveto.mylibrary.dto;

/**
 * Stored page count of one book laid out under one setting (calc_type: size, font, margins ...).
 * complete_yn is 1 once every spine item has been measured.
 */
public class CalcBookDTO {
    private long id;
    private String book_num;
    private String split_num;
    private String file_type;
    private String calc_type;
    private int content_count;
    private int complete_yn;
    private int page;
    private int height;
    private String expire_code;
    private String file_code;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getBook_num() { return book_num; }
    public void setBook_num(String book_num) { this.book_num = book_num; }

    public String getSplit_num() { return split_num; }
    public void setSplit_num(String split_num) { this.split_num = split_num; }

    public String getFile_type() { return file_type; }
    public void setFile_type(String file_type) { this.file_type = file_type; }

    public String getCalc_type() { return calc_type; }
    public void setCalc_type(String calc_type) { this.calc_type = calc_type; }

    public int getContent_count() { return content_count; }
    public void setContent_count(int content_count) { this.content_count = content_count; }

    public int getComplete_yn() { return complete_yn; }
    public void setComplete_yn(int complete_yn) { this.complete_yn = complete_yn; }
    /**
     * Only the exact value 1 counts as complete, so 0 or any other value reads as not finished.
     */
    public boolean isComplete_yn() { return complete_yn == 1; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public String getExpire_code() { return expire_code; }
    public void setExpire_code(String expire_code) { this.expire_code = expire_code; }

    public String getFile_code() { return file_code; }
    public void setFile_code(String file_code) { this.file_code = file_code; }
}
