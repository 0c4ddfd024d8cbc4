package com.melveto.ui

/**
 * The Radaee viewer is left out while BookPlayer.HAS_RADAEE_PDF is false, so the search screen's
 * way back to it goes to the native PDF viewer, which keeps its open book on the new intent.
 */
typealias PdfViewerActivityGL = PdfViewerActivity
