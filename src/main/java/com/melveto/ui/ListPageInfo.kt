/*
 * Holds a list screen's paging, query and scroll state so it can travel in a Parcel. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order. Adding, removing or
 * reordering a field on one side shifts every later read. The optional DownloadDTO is preceded by
 * a 0/1 presence flag.
 */
package com.melveto.ui

import android.os.Parcel
import android.os.Parcelable
import com.melveto.mylibrary.dto.DownloadDTO

class ListPageInfo(
	@JvmField var state: Int = 0,
	@JvmField var query: String? = null,
	@JvmField var total: Int = 0,
	@JvmField var pageNum: Int = 0,
	@JvmField var start: Int = 0,
	@JvmField var isPendingNext: Boolean = false,
	@JvmField var isPendingPrev: Boolean = false,
	var position: Int = 0,
	var scrollY: Int = 0,
	@JvmField var serialDTO: DownloadDTO? = null
) : Parcelable {

	/**
	 * Used by CREATOR, which reads state first and then fills the rest.
	 */
	constructor(state: Int) : this() {
		this.state = state
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(state)
		dest.writeString(query)
		dest.writeInt(total)
		dest.writeInt(pageNum)
		dest.writeInt(start)
		// Booleans are written as 1/0 ints; any nonzero value reads back as true.
		dest.writeInt(if (isPendingNext) 1 else 0)
		dest.writeInt(if (isPendingPrev) 1 else 0)
		dest.writeInt(position)
		dest.writeInt(scrollY)
		// The flag lets the reader know whether DownloadDTO data follows; without it, null could
		// not be told apart from written data.
		if (serialDTO == null) dest.writeInt(0) else {
			dest.writeInt(1)
			serialDTO!!.writeToParcel(dest, flags)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<ListPageInfo> = object : Parcelable.Creator<ListPageInfo> {
			override fun createFromParcel(source: Parcel): ListPageInfo {
				val info = ListPageInfo(source.readInt())
				info.query = source.readString()
				info.total = source.readInt()
				info.pageNum = source.readInt()
				info.start = source.readInt()
				info.isPendingNext = source.readInt() != 0
				info.isPendingPrev = source.readInt() != 0
				info.position = source.readInt()
				info.scrollY = source.readInt()
				// DownloadDTO is read only when the flag is nonzero, consuming exactly what its
				// writeToParcel wrote.
				if (source.readInt() != 0) info.serialDTO = DownloadDTO.CREATOR.createFromParcel(source)
				return info
			}

			override fun newArray(size: Int): Array<ListPageInfo?> {
				return arrayOfNulls(size)
			}
		}
	}
}
