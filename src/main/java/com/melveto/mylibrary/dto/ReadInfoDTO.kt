/*
 * Carries one record of book identifiers, mark positions and text, color, memo and delete/upload
 * flags, so it can be listed with a check box through ListItemParcelable and passed between
 * Android components as a Parcel. The companion object is both the Parcelable creator and the
 * holder of the LAST_READ to MEMO constants. writeToParcel and createFromParcel handle all 22
 * fields in one fixed order, so a field added to the constructor must go in at the same place in
 * both. Equality and hashing key on either book_num and split_num or expire_code and file_code,
 * each together with file_type, content and mark_position.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable

import com.melveto.bookplayer.BookPlayer
import com.melveto.ui.control.ListItemParcelable

data class ReadInfoDTO(@JvmField var id: Long = 0,
                            var book_num: String? = null,
                            var split_num: String? = null,
                            var file_type: String? = null,
                            var info_type: Int = 0,
                            var mark_time: String? = null,
                            var content: String? = null,
                            var mark_position: Long = 0L,
                            var mark_progress: String? = null,
                            var mark_string: String? = null,
                            var mark_position_end: Long = 0L,
                            var color: Int = 0,
                            var deleted_yn: String? = null,
                            var uploaded_yn: String? = null,
                            var upload_id: Long = 0L,
                            var old_type: Int = 0,
                            var memo: String? = null,
                            @JvmField var isChecked: Boolean = false,
                            var content_order: Int = 0,
                            var page_num: Int = 0,
                            var expire_code: String? = null,
                            var file_code: String? = null) : ListItemParcelable {

    companion object CREATOR : Parcelable.Creator<ReadInfoDTO> {
        const val LAST_READ = 0         //마지막 읽은 시점
        const val BOOKMARK = 1          //'북마크' 시점
        const val HIGHLIGHTER_PEN = 2   //'형광펜' 시점
        const val MEMO = 3              //'메모' 시점

        /**
         * Reads fields in exactly the order writeToParcel writes them. The isChecked int becomes
         * true for any non-zero value.
         */
        override fun createFromParcel(parcel: Parcel): ReadInfoDTO {
            return ReadInfoDTO(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ReadInfoDTO?> {
            return arrayOfNulls(size)
        }
    }

    override fun getId(): Long = id

    fun setId(id: Long) {
        this.id = id
    }

    override fun isChecked(): Boolean = isChecked

    override fun setChecked(checked: Boolean) {
        this.isChecked = checked
    }

    override fun getName(): String? {
        // Kotlin's String? plus writes a null operand as the text "null", so book_num "B12" with a
        // null split_num gives "B12null".
        return book_num + split_num
    }

    override fun getObject(): Any? {
        return this
    }

    /**
     * Only the exact string "Y" counts as true. Null, "N" or any other value reads as false.
     * Setting always stores "Y" or "N", never null.
     */
    var isDeleted: Boolean
        get() = "Y" == deleted_yn
        set(flag) {
            deleted_yn = if (flag) "Y" else "N"
        }

    var isUploaded: Boolean
        get() = "Y" == uploaded_yn
        set(flag) {
            uploaded_yn = if (flag) "Y" else "N"
        }

    /** Same flags under the names some callers use. */
    var deleted: Boolean
        get() = isDeleted
        @JvmName("setDeletedFlag") set(flag) {
            isDeleted = flag
        }

    var uploaded: Boolean
        get() = isUploaded
        /**
         * Renamed for the same clash, with isUploaded's setUploaded.
         */
        @JvmName("setUploadedFlag") set(flag) {
            isUploaded = flag
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(book_num)
        parcel.writeString(split_num)
        parcel.writeString(file_type)
        parcel.writeInt(info_type)
        parcel.writeString(mark_time)
        parcel.writeString(content)
        parcel.writeLong(mark_position)
        parcel.writeString(mark_progress)
        parcel.writeString(mark_string)
        parcel.writeLong(mark_position_end)
        parcel.writeInt(color)
        parcel.writeString(deleted_yn)
        parcel.writeString(uploaded_yn)
        parcel.writeLong(upload_id)
        parcel.writeInt(old_type)
        parcel.writeString(memo)
        // Stored as 1 or 0 because createFromParcel reads it back with readInt.
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeInt(content_order)
        parcel.writeInt(page_num)
        parcel.writeString(expire_code)
        parcel.writeString(file_code)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ReadInfoDTO) {
            // The key set is chosen by BookPlayer.isIBook on the other object only. Then
            // expire_code, file_code, file_type, content and mark_position must all match.
            if (BookPlayer.isIBook(other)) {
                other.expire_code == expire_code &&
                        other.file_code == file_code &&
                        other.file_type == file_type &&
                        other.content == content &&
                        other.mark_position == mark_position
            } else {
                // Here book_num and split_num take the place of expire_code and file_code. id,
                // info_type, color, memo, the flags and the other fields never take part.
                other.book_num == book_num &&
                        other.split_num == split_num &&
                        other.file_type == file_type &&
                        other.content == content &&
                        other.mark_position == mark_position
            }
        }
        else
            false
    }

    override fun hashCode(): Int {
        // A null or blank book_num selects the expire_code key. The parts are joined as text, with
        // nulls written as "null": book_num "A", split_num "01", file_type "pdf", content "x" and
        // mark_position 5 hash the string "A01pdfx5".
        return if (book_num.isNullOrBlank())
            (expire_code + file_code + file_type + content + mark_position).hashCode()
        else
            (book_num + split_num + file_type + content + mark_position).hashCode()
    }
}
