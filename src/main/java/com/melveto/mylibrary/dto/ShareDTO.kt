/*
 * Carries a shared book's title, author, quotation and message between Android components as a
 * Parcelable, where each of the four fields may be null.
 */
package com.melveto.mylibrary.dto

import android.os.Parcel
import android.os.Parcelable

data class ShareDTO(
    var title: String? = null,
    var author: String? = null,
    var quotation: String? = null,
    var message: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(quotation)
        dest.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareDTO> {
        override fun createFromParcel(parcel: Parcel): ShareDTO {
            // The four reads must follow the order used in writeToParcel, because the parcel holds
            // no field names and a swap would load values into the wrong properties.
            return ShareDTO(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ShareDTO?> {
            return arrayOfNulls(size)
        }
    }
}
