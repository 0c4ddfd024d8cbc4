/*
 * Holds one library entry for a book, with its order, series, reading-progress and expiry data,
 * and passes it between Android components as a Parcelable list item. Derived properties turn flag
 * strings and date strings into booleans. Equality chooses its key fields by the entry's kind as
 * reported by BookPlayer.isIBook, while hashing chooses them by whether book_num is blank. The
 * Parcel constructor rebuilds an entry by reading values in exactly the order writeToParcel writes
 * them, so the two must always be changed together.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.FileFormat
import com.melveto.ui.control.ListItemParcelable
import java.util.Date

data class DownloadDTO(
    @JvmField
    var id: Long = 0,
    var service_type: Int = 0,
    var user_num: String? = null,
    var order_num: String? = null,
    var book_num: String? = null,
    var split_num: String? = null,
    var file_type: String? = null,
    var bookshelf_id: Int = 0,
    var file_name: String? = null,
    var download_time: String? = null, // 다운로드 시간
    var last_read_time: String? = null, // 마지막으로 읽은 시간
    var read_progress: String? = null, // 읽은 정도
    var title: String? = null,
    var subtitle: String? = null,
    @JvmField
    var name: String? = null,
    var author: String? = null, // 작가
    var publisher: String? = null, // 출판사
    var expire_date: String? = null, // 만료 날짜
    var series_num: String? = null, // 시리즈 번호
    var isComplete_yn: Int = 0,
    var isbn: String? = null,
    var fixed_price: Int = 0,
    var reader_type: String? = null,
    var order_time: String? = null,
    var lock_password: String? = null,
    var before_series_num: String? = null,
    var series_title: String? = null,
    var cover_book_num: String? = null,
    var series_count: Int = 0,
    var order_rental_term: Int = 0, // 대여 기간
    var isSet_yn: Int = 0,
    var totalSerialCount: Int = 0,
    @JvmField
    var isChecked: Boolean = false,
    var isLastRead: Boolean = false,
    var view_yn: String? = null, // 뷰 가능 여부
    var download_yn: String? = null, // 다운로드 가능여부
    var target_page_url: String? = null,
    var preview_url: String? = null,
    var lendinfo_path: String? = null,
    var isChangedExpireDate: Boolean = false,
    var expire_code: String? = null,
    var file_code: String? = null,
    var image_url: String? = null,
    var file_title: String? = null,
    var expire_time: String? = null // 만료 시간
): ListItemParcelable {

    // Exposes the field to the ListItemParcelable interface under its required method name.
    override fun getId(): Long = id

    fun setId(id: Long) {
        this.id = id
    }

    override fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    // Selection state used by the list, and also written to the parcel as an int.
    override fun isChecked(): Boolean = isChecked

    override fun setChecked(checked: Boolean) {
        this.isChecked = checked
    }

    // Delegates to FileFormat with the raw file_type, which may be null.
    val playType: Int
        get() = FileFormat.getPlayType(file_type)

    // True only for "Y" or "y"; null or any other value such as "N" gives false.
    val isView: Boolean
        get() = "Y".equals(view_yn, ignoreCase = true)

    val isDownload: Boolean
        get() = "Y".equals(download_yn, ignoreCase = true)

    // A null, empty or whitespace-only download_time, for example "  ", counts as not downloaded.
    val isDownloaded: Boolean
        get() = !download_time.isNullOrBlank()

    // Any parse failure or null result counts as not expired. Otherwise the date must lie strictly
    // before the current moment, so a date equal to now is not yet expired.
    val isExpire: Boolean
        get() {
            val date = try {
                BookPlayer.parseDate(expire_date)
            } catch (e: Exception) {
                null
            }
            return date != null && date < Date()
        }

    // Does a linear scan that relies on the overridden equals, so it matches by key fields and not
    // by identity. It uses only its arguments, not the receiver's fields.
    fun exists(list: ArrayList<DownloadDTO>, check: DownloadDTO): Boolean {
        for (dto in list) {
            if (dto == check) {
                return true
            }
        }
        return false
    }

    // Two entries match only when they are of the same kind and every key field is equal
    override fun equals(other: Any?): Boolean {
        // Returns false at once for entries of different kinds, so each branch below compares two
        // entries of the same kind.
        if(other is DownloadDTO) {
            // Both entries must be of the same kind, which decides the key set.
            if(BookPlayer.isIBook(this) != BookPlayer.isIBook(other)) {
                return false
            }
            // Since both kinds match, checking the other entry also decides this one. Two such
            // entries with equal user_num, expire_code, file_code and file_type are equal even if
            // their book_num differs.
            return if(BookPlayer.isIBook(other)) {
                other.user_num == user_num &&
                        other.expire_code == expire_code &&
                        other.file_code == file_code &&
                        other.file_type == file_type
            } else {
                // Null fields match only null fields on the other entry.
                other.user_num == user_num &&
                other.book_num == book_num &&
                other.split_num == split_num &&
                other.file_type == file_type
            }
        } else {
            // Any other type, including null, is unequal.
            return false;
        }
    }

    // Builds the hash from a concatenation in which nulls appear as "null". For example, user_num
    // "u1", book_num "b2", split_num null and file_type "epub" hash the string "u1b2nullepub".
    override fun hashCode(): Int {
        return if(!book_num.isNullOrBlank()) {
            "${user_num}${book_num}${split_num}${file_type}".hashCode()
        } else {
            "${user_num}${expire_code}${file_code}${file_type}".hashCode()
        }
    }

    // Reads each value in primary-constructor order. Ints are read back as booleans, where any
    // non-zero value means true.
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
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
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    // The write order must match the Parcel constructor's read order field for field. Booleans are
    // written as 1 or 0 because they are stored as ints.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(service_type)
        parcel.writeString(user_num)
        parcel.writeString(order_num)
        parcel.writeString(book_num)
        parcel.writeString(split_num)
        parcel.writeString(file_type)
        parcel.writeInt(bookshelf_id)
        parcel.writeString(file_name)
        parcel.writeString(download_time)
        parcel.writeString(last_read_time)
        parcel.writeString(read_progress)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(name)
        parcel.writeString(author)
        parcel.writeString(publisher)
        parcel.writeString(expire_date)
        parcel.writeString(series_num)
        parcel.writeInt(isComplete_yn)
        parcel.writeString(isbn)
        parcel.writeInt(fixed_price)
        parcel.writeString(reader_type)
        parcel.writeString(order_time)
        parcel.writeString(lock_password)
        parcel.writeString(before_series_num)
        parcel.writeString(series_title)
        parcel.writeString(cover_book_num)
        parcel.writeInt(series_count)
        parcel.writeInt(order_rental_term)
        parcel.writeInt(isSet_yn)
        parcel.writeInt(totalSerialCount)
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeInt(if (isLastRead) 1 else 0)
        parcel.writeString(view_yn)
        parcel.writeString(download_yn)
        parcel.writeString(target_page_url)
        parcel.writeString(preview_url)
        parcel.writeString(lendinfo_path)
        parcel.writeInt(if (isChangedExpireDate) 1 else 0)
        parcel.writeString(expire_code)
        parcel.writeString(file_code)
        parcel.writeString(image_url)
        parcel.writeString(file_title)
        parcel.writeString(expire_time)
    }

    // Zero means the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Hands the list interface this entry itself.
    override fun getObject(): Any = this

    // Naming the companion CREATOR gives the class the static CREATOR field that Android's
    // Parcelable mechanism looks up.
    companion object CREATOR : Parcelable.Creator<DownloadDTO> {
        override fun createFromParcel(parcel: Parcel): DownloadDTO {
            return DownloadDTO(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<DownloadDTO?> {
            return arrayOfNulls(size)
        }
    }
}
