/*
 * Holds one library list entry and carries it between Android components as a Parcelable, while
 * serving as a ListItemParcelable that exposes id, title and check state to list code. Extra
 * properties derive flags from the "Y"/"N" strings, the download time, the file type and the
 * expiry date. Equality compares download_id, file_type and either book_num/split_num or
 * expire_code/file_code. writeToParcel and Creator must keep the exact same field order, because
 * fields are read back by position only.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable

import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.FileFormat
import com.melveto.ui.control.ListItemParcelable

import java.util.Date

/**
 * Constructor parameter order matters: Creator passes values positionally, so reordering or
 * inserting properties here must be mirrored in writeToParcel and createFromParcel.
 */
data class SeriesDTO(
    @JvmField
    var id: Long = 0L,
    var download_id: Long = 0L,
    var service_type: Int = 0,
    var user_num: String? = null,
    var book_num: String? = null,
    var split_num: String? = null,
    var file_type: String? = null,
    var order_num: String? = null,
    var series_count: Int = 0,
    var aud_count: Int = 0,
    var file_name: String? = null,
    var download_time: String? = null,
    var last_read_time: String? = null,
    var read_progress: String? = null,
    var title: String? = null,
    var split_name: String? = null,
    var author: String? = null,
    var publisher: String? = null,
    var expire_date: String? = null,
    var isbn: String? = null,
    var fixed_price: Int = 0,
    var reader_type: String? = null,
    var order_time: String? = null,
    var order_rental_term: Int = 0,
    var view_yn: String? = null, //조회여부
    var download_yn: String? = null, //다운로드여부

    @JvmField
    var isChecked: Boolean = false,

    var isLastRead: Boolean? = false,
    var lendinfo_path: String? = null,

    /**만료일 변경 유무*/
    var isChangedExpireDate: Boolean? = false,

    var expire_code: String? = null,
    var file_code: String? = null,
): ListItemParcelable {
    override fun getId(): Long {
        return id
    }

    fun setId(id: Long) {
        this.id = id
    }

    override fun getName(): String? {
        return title
    }

    override fun isChecked(): Boolean {
        return isChecked
    }

    override fun setChecked(checked: Boolean) {
        this.isChecked = checked
    }

    /**
     * Hands back this same instance, so list code holding only the interface can recover the full
     * DTO.
     */
    override fun getObject(): Any {
        return this
    }

    /**
     * True only when view_yn is "Y" in any letter case, so "y" gives true, while "N", null or any
     * other text gives false.
     */
    val isView: Boolean
        get() = "Y".equals(view_yn, ignoreCase = true)
    val isDownload: Boolean
        get() = "Y".equals(download_yn, ignoreCase = true)
    /**
     * A blank value such as "  " counts the same as null, meaning not downloaded.
     */
    val isDownloaded: Boolean
        get() = !(download_time.isNullOrBlank())
    /**
     * The int is whatever FileFormat.getPlayType returns for file_type.
     */
    val playType: Int
        get() = FileFormat.getPlayType(file_type)
    //도서 만료 판단
    val isExpire: Boolean
        get() {
            // Recomputed on every read, because it compares against the current clock each time.
            var expireDate: Date? = null

            // Any exception from parsing leaves expireDate null, so a missing or unparseable
            // expire_date counts as not expired.
            try{
                expireDate = BookPlayer.parseDate(expire_date)
            } catch (e: Exception) {
            }

            // Only a date strictly before now expires; compareTo returning 0 for the same instant
            // gives false.
            if(expireDate!=null && expireDate.compareTo(Date())<0) return true
            else return false
        }

    override fun equals(other: Any?): Boolean {
        // Stays false, so every path that does not return true early ends in no match.
        var result = false
        if (this === other) return true
        if(other!=null && other is SeriesDTO) {
            val series = other
            // The branch is chosen from the other object, not this one. A null key field on a
            // distinct other object makes the result false.
            if (BookPlayer.isIBook(series)) {
                //i-Book 구분용
                if (series.download_id == download_id
                    && series.expire_code?.equals(expire_code) == true
                    && series.file_code?.equals(file_code) == true
                    && series.file_type?.equals(file_type) == true) {
                        return true
                }
            } else {
                if (series.download_id == download_id
                    && series.book_num?.equals(book_num) == true
                    && series.split_num?.equals(split_num) == true
                    && series.file_type?.equals(file_type) == true) {
                    return true
                }
            }
         }
        // Reached when other is null, is not a SeriesDTO, or any compared key differs.
        return result
    }

    /**
     * The key set is picked from this object's book_num. For example, download_id 5, book_num
     * "B1", split_num null and file_type "E" hash the string "5B1nullE", because null fields print
     * as "null".
     */
    override fun hashCode(): Int {
        val idStr = download_id.toString()
        return if(!book_num.isNullOrBlank()) "$idStr$book_num$split_num$file_type".hashCode() else "$idStr$expire_code$file_code$file_type".hashCode()
    }

    /**
     * Spells out every property, including isChecked, which lives in the constructor and is
     * therefore also used by the data class's generated copy and component functions.
     */
    override fun toString(): String {
        return "SeriesDTO(id=$id, download_id=$download_id, service_type=$service_type, user_num=$user_num, book_num=$book_num, split_num=$split_num, file_type=$file_type, order_num=$order_num, series_count=$series_count, aud_count=$aud_count, file_name=$file_name, download_time=$download_time, last_read_time=$last_read_time, read_progress=$read_progress, title=$title, split_name=$split_name, author=$author, publisher=$publisher, expire_date=$expire_date, isbn=$isbn, fixed_price=$fixed_price, reader_type=$reader_type, order_time=$order_time, order_rental_term=$order_rental_term, view_yn=$view_yn, download_yn=$download_yn, isChecked=$isChecked, isLastRead=$isLastRead, lendinfo_path=$lendinfo_path, isChangedExpireDate=$isChangedExpireDate, expire_code=$expire_code, file_code=$file_code)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes must stay in the same order as the reads in Creator.createFromParcel, since a Parcel
     * has no field names and a shift scrambles every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(download_id)
        parcel.writeInt(service_type)
        parcel.writeString(user_num)
        parcel.writeString(book_num)
        parcel.writeString(split_num)
        parcel.writeString(file_type)
        parcel.writeString(order_num)
        parcel.writeInt(series_count)
        parcel.writeInt(aud_count)
        parcel.writeString(file_name)
        parcel.writeString(download_time)
        parcel.writeString(last_read_time)
        parcel.writeString(read_progress)
        parcel.writeString(title)
        parcel.writeString(split_name)
        parcel.writeString(author)
        parcel.writeString(publisher)
        parcel.writeString(expire_date)
        parcel.writeString(isbn)
        parcel.writeInt(fixed_price)
        parcel.writeString(reader_type)
        parcel.writeString(order_time)
        parcel.writeInt(order_rental_term)
        parcel.writeString(view_yn)
        parcel.writeString(download_yn)
        // A plain Boolean is stored as one int, 1 or 0.
        parcel.writeInt(if (isChecked) 1 else 0)
        // A nullable Boolean takes a presence int first, 0 for null, and otherwise 1 followed by
        // the value. Null therefore uses one int and true or false uses two, and the reader must
        // branch the same way.
        if(isLastRead==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isLastRead!!) 1 else 0)
        }
        parcel.writeString(lendinfo_path)
        if(isChangedExpireDate==null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isChangedExpireDate!!) 1 else 0)
        }
        parcel.writeString(expire_code)
        parcel.writeString(file_code)
    }

    /**
     * Each read feeds the next constructor argument in declaration order. The two inline ifs
     * consume the presence int and then, only when it is non-zero, the value int.
     */
    class Creator : Parcelable.Creator<SeriesDTO> {
        override fun createFromParcel(parcel: Parcel): SeriesDTO {
            return SeriesDTO(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                if(parcel.readInt() == 0) {null} else {parcel.readInt() != 0} ,
                parcel.readString(),
                if(parcel.readInt() == 0) {null} else {parcel.readInt() != 0},
                parcel.readString(),
                parcel.readString())
        }

        /**
         * Returns an array of nulls that the framework fills when reading a parcelled array.
         */
        override fun newArray(size: Int): Array<SeriesDTO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SeriesDTO> = Creator()
    }
}
