package com.melveto.ui

/**
 * Row data for simple lists. Extra data goes in itemObject.
 */
class SimpleListItem {
    var itemObject: Any? = null  //추가 데이터 정보 저장용
    var order: Int
    var text: String
    var isEditable: Boolean
    var inputHint: String? //입력란의 hint text 표시용
    var isChecked: Boolean
    var isArrow: Boolean
    var isDeletable: Boolean
    constructor(order: Int, text: String, isEditable: Boolean, inputHint: String?, isChecked: Boolean, isArrow: Boolean, isDeletable:Boolean) {
        this.order = order
        this.text = text
        this.isEditable = isEditable
        this.inputHint = inputHint
        this.isChecked = isChecked
        this.isArrow = isArrow
        this.isDeletable = isDeletable
    }

    //text 와 같은 값이면 같은 항목으로 본다
    override fun equals(other: Any?): Boolean {
        // The text is compared with the other item's text, or with the other object itself, so an
        // item also equals a String with the same text. hashCode uses text to match.
        if (other is SimpleListItem) return text == other.text
        return text == other
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }

    override fun toString(): String {
        return text
    }
}
