/*
 * Holds an id, a title and a checked flag so the item can sit in a checkable list through
 * ListItemParcelable and move between Android components in a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the same three fields in the same order.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable

import com.melveto.ui.control.ListItemParcelable

data class PendingDTO(@JvmField var id: Long = 0L,
                           @JvmField var isChecked: Boolean = false,
                           var title: String? = null) : ListItemParcelable {
    constructor(id: Int, title: String?): this(id.toLong(), false, title)

    override fun getId(): Long = id

    override fun isChecked(): Boolean = isChecked

    override fun setChecked(checked: Boolean) {
        this.isChecked = checked
    }

    override fun getName(): String? {
        return title
    }

    override fun getObject(): Any? {
        return this
    }

    override fun equals(other: Any?): Boolean {
        return if (other is PendingDTO)
            // Requires equal ids and a non-null, equal title on the other item, so two items with
            // null titles are never equal; the checked flag is ignored.
            other.id == id && other.title?.equals(title) ?: false
        else
            false
    }

    override fun hashCode(): Int {
        return title?.hashCode() ?: 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        // Written as 1 or 0; createFromParcel reads any non-zero value as true.
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PendingDTO> {
        override fun createFromParcel(parcel: Parcel): PendingDTO {
            return PendingDTO(
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PendingDTO?> {
            return arrayOfNulls(size)
        }
    }
}
