/*
 * Defines sort orders, each pairing an SQL sort key (a column name or a CASE expression) with a
 * Korean label and a numeric code. The companion maps a stored code or key back to a constant,
 * falling back to DOWNLOAD.
 */
package com.melveto.mylibrary

enum class Sort constructor(private val alias: String, private val hangul: String, private val code: Int) {

    ORDER_TIME ("order_time", "구매순",0),
    DOWNLOAD ("download_time", "다운로드순", 1),
    LAST_READ("last_read_time", "읽은날짜순", 2),
    TITLE("title", "제목순",3),
    AUTHOR("author", "저자순", 4 ),
    PUBLISHER("publisher", "출판사순", 5),
    SERIAL_ASC("serialcount", "오름차순", 6),
    SERIAL_DESC("serialcount", "내림차순", 7),
    /**
     * Rows whose service_type is 6 or 7 sort by expire_date, and every other row gets the same
     * fixed literal, so they all share one key.
     */
    RENTAL("case service_type when 6 then expire_date when 7 then expire_date else '9999-12-32 23:59:59' end","대여/정액순",8),
    SERIES_ASC("series_count", "오름차순", 9),
    SERIES_DESC("series_count", "내림차순", 10),
    EPUB("file_type", "epub순", 11),
    PDF("case file_type when 'A' then 'E' else file_type end", "pdf순", 12),
    /**
     * AUDIO folds file types A, B and C into E, F and G, while PDF folds only A into E; any other
     * type sorts by its own value.
     */
    AUDIO("case file_type when 'A' then 'E' when 'B' then 'F' when 'C' then 'G' else file_type end", "audio순", 13),
    RENTAL_10("case service_type when 10 then expire_date else '9999-12-32 23:59:59' end", "10년소장순", 14),
    EXPIRE_DATE("case when expire_date is null then '9999-12-32 23:59:59' when expire_date = '' then '9999-12-32 23:59:59' else expire_date end", "대여만료일", 15);

    fun value(): String{
        return this.alias
    }

    fun code(): Int{
        return this.code
    }

    fun hangul():String{
        return this.hangul
    }

    /**
     * Returns the SQL key rather than the enum name, so a string template holding a constant
     * yields text such as download_time or a whole CASE expression.
     */
    override fun toString(): String{
        return value()
    }

    companion object{
        /**
         * Each number from 0 to 15 returns the constant with that code; any other number, such as
         * -1 or 16, returns DOWNLOAD, so the result is never null despite the nullable type.
         */
        fun intOf(s: Int): Sort? {
            return when(s){
                0 -> ORDER_TIME
                1 -> DOWNLOAD
                2 -> LAST_READ
                3 -> TITLE
                4 -> AUTHOR
                5 -> PUBLISHER
                6 -> SERIAL_ASC
                7 -> SERIAL_DESC
                8 -> RENTAL
                9 -> SERIES_ASC
                10 -> SERIES_DESC
                11 -> EPUB
                12 -> PDF
                13 -> AUDIO
                14 -> RENTAL_10
                15 -> EXPIRE_DATE
                else -> DOWNLOAD
            }
        }

        /**
         * Checks are made in order, and SERIAL_ASC/SERIAL_DESC share serialcount while
         * SERIES_ASC/SERIES_DESC share series_count. Those strings therefore always return the ASC
         * constant, and an unmatched string returns DOWNLOAD.
         */
        fun stringOf(s: String): Sort{
            return when{
                s == ORDER_TIME.value() -> ORDER_TIME
                s == DOWNLOAD.value() -> DOWNLOAD
                s == LAST_READ.value() -> LAST_READ
                s == AUTHOR.value() -> AUTHOR
                s == TITLE.value() -> TITLE
                s == PUBLISHER.value() -> PUBLISHER
                s == SERIAL_ASC.value() -> SERIAL_ASC
                s == SERIAL_DESC.value() -> SERIAL_DESC
                s == RENTAL.value() -> RENTAL
                s == SERIES_ASC.value() -> SERIES_ASC
                s == SERIES_DESC.value() -> SERIES_DESC
                s == EPUB.value() -> EPUB
                s == PDF.value() -> PDF
                s == AUDIO.value() -> AUDIO
                s == RENTAL_10.value() -> RENTAL_10
                s == EXPIRE_DATE.value() -> EXPIRE_DATE
            else -> DOWNLOAD
            }
        }


    }

}
