/*
 * SerialSplitDTO holds one installment of a serial as a list item that can be checked and
 * parceled. Two installments count as equal when they share download_id, split_num and file_type,
 * whatever the other fields hold. The derived flags read view_yn, download_yn, download_time and
 * expire_date on each access, so they follow later changes to those fields. writeToParcel and
 * Creator must keep the same field order, because parceling writes the fields one after another
 * with no names.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.FileFormat
import com.melveto.ui.control.ListItemParcelable
import java.util.Date

/**
 * class description : 연재 시리즈
 */
data class SerialSplitDTO(
    @JvmField
    var id: Long = 0,
    var download_id: Long = 0,                      // 다운로드 id
    var split_num: String? = null,                  // 연재분 고유번호
    var file_type: String? = null,                  // 파일형식
    var serialcount: Int = 0,                       // 연재 회차번호
    @JvmField
    var name: String? = null,              // 연재 회차명
    var download_time: String? = null,              // 연재분 다운로드 일시
    var last_read_time: String? = null,             // 연재분 최종 뷰어 진입 일시
    var read_progress: String? = null,              // 연재분 뷰어 읽기 진행상태
    var file_name: String? = null,                  // 연재분 다운로드파일이름
    var isbn: String? = null,                       // 연재분 ISBN
    var fixed_price: Int = 0,                       // 정가
    var service_type: Int = 0,                      // 서비스 유형 코드
    var expire_date: String? = null,                // 연재분 만료일자
    var order_time: String? = null,                 // 연재주문일자
    var order_rental_term: Int = 0,                 // 연재분 주문대여기간

    // 체크여부, -- 추가로 들어가는 필드
    @JvmField
    var isChecked: Boolean = false,
    var isLastRead: Boolean? = false,               // 마지막 읽은 연재분 여부

    var view_yn: String? = null,
    var download_yn: String? = null,

    // 만료일자가 변경되었는지 여부
    var isChangedExpireDate: Boolean? = false
) :
    ListItemParcelable {

    /**
     * Returns the DTO itself, so list code gets back the same instance and not a copy.
     */
    override fun getObject(): Any = this

    override fun getId(): Long = id

    fun setId(id: Long) {
        this.id = id
    }

    override fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    override fun isChecked(): Boolean = isChecked

    override fun setChecked(checked: Boolean) {
        this.isChecked = checked
    }

    /**
     * 연재분 보기 여부
     */
    val isView: Boolean
        get() = "Y".equals(view_yn, ignoreCase = true)

    /**
     * 연재분 다운로드 가능 여부
     */
    val isDownload: Boolean
        get() = "Y".equals(download_yn, ignoreCase = true)

    /**
     * 파일 다운로드 여부
     */
    val isDownloaded: Boolean
        get() = !download_time.isNullOrBlank()

    /**
     * Equality uses only download_id, split_num and file_type, not the data class defaults. Two
     * rows with different id, name or isChecked still match, so a lookup in a list or set finds
     * the installment no matter what its state is.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SerialSplitDTO) {
            val compare = other
            run {
                return (compare.download_id == download_id
                        && compare.split_num == split_num && compare.file_type == file_type)
            }
        }
        return false
    }

    /**
     * The hash comes from the same three fields as equals, joined into one string. For example,
     * download_id 12, split_num "3" and file_type "epub" give "123epub". A null split_num adds the
     * text "null".
     */
    override fun hashCode(): Int {
        return (download_id.toString() + split_num + file_type).hashCode()
    }

    val playType: Int
        get() = FileFormat.getPlayType(file_type)

    /**
     * 만료 여부
     */
    val isExpire: Boolean
        get() {
            // If parsing throws, the date stays null. A null date counts as not expired, so a
            // missing or bad expire_date never marks an installment as expired.
            var expireDate: Date? = null
            try {
                expireDate = BookPlayer.parseDate(expire_date)
            } catch (e: Exception) {
                expireDate = null
            }

            // The expiry time is compared with the current time on each read, so the result can
            // change while the object lives.
            return expireDate?.before(Date()) ?: false
        }

    /**
     * Zero means no special objects such as file descriptors are in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the order of the constructor's parameters, so Creator can pass its
     * reads straight into the constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(download_id)
        dest.writeString(split_num)
        dest.writeString(file_type)
        dest.writeInt(serialcount)
        dest.writeString(name)
        dest.writeString(download_time)
        dest.writeString(last_read_time)
        dest.writeString(read_progress)
        dest.writeString(file_name)
        dest.writeString(isbn)
        dest.writeInt(fixed_price)
        dest.writeInt(service_type)
        dest.writeString(expire_date)
        dest.writeString(order_time)
        dest.writeInt(order_rental_term)
        // isChecked is stored as an int, 1 or 0.
        dest.writeInt(if (isChecked) 1 else 0)
        // A nullable Boolean takes a presence flag, then the value only when present. A null
        // isLastRead writes just 0. A false one writes 1 then 0, so null and false stay apart
        // after a round trip.
        if (isLastRead == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (isLastRead == true) 1 else 0)
        }

        dest.writeString(view_yn)
        dest.writeString(download_yn)

        // isChangedExpireDate uses the same flag-then-value layout as isLastRead.
        if (isChangedExpireDate == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (isChangedExpireDate == true) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<SerialSplitDTO> {
        override fun createFromParcel(parcel: Parcel): SerialSplitDTO {
            // Each read must line up with the writes in writeToParcel. The two nullable Booleans
            // read their flag first and read a value only when the flag is not zero.
            return SerialSplitDTO(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString(),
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
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt() != 0,
                // nullable Boolean: presence flag followed by the value
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SerialSplitDTO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SerialSplitDTO> = Creator()
    }
}
