package com.melveto.pdfreader

import com.melveto.pdf.OutLineItem
import com.melveto.sunny.TocItem

/**
 * A table of contents entry of a PDF, from one outline entry.
 */
class PdfTocItem(item: OutLineItem) : TocItem(item.depth, item.title, null, item.page)
