package com.melveto.ui.control

import android.os.Parcelable

/**
 * A list row that can travel in an Intent (putParcelableArrayListExtra("list")).
 */
interface ListItemParcelable : ListItem, Parcelable
