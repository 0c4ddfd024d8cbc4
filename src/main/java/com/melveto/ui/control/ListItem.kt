package com.melveto.ui.control

/**
 * One row of the library lists (books, serial episodes, series volumes, read marks, page
 * markers). The members are functions so that both `item.getId()` and implementers holding the
 * value in a field (`@JvmField var id`) fit.
 */
interface ListItem {
    fun getId(): Long

    fun getName(): String?

    fun isChecked(): Boolean

    fun setChecked(checked: Boolean)

    /** The object the row stands for; the DTOs hand back themselves. */
    fun getObject(): Any?
}
