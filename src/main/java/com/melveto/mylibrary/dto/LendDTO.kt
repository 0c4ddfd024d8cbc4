package com.melveto.mylibrary.dto

/**
 * One B2B lend (대출) of a book (series_id 0) or of a volume of a lend package (series_id = the
 * series row). isExpired is the server's expire_yn and is not stored.
 */
data class LendDTO(
    var id: Long = 0L,
    var download_id: Long = 0L,
    var series_id: Long = 0L,
    var create_time: String? = null,    // 대출 일시
    var expire_time: String? = null,    // 대출 만료 일시
    var return_time: String? = null,    // 반납 일시
    var isExpired: Boolean = false,
    var license_path: String? = null,   // DRM 라이선스 경로
    var contents_path: String? = null,  // 암호화된 콘텐츠 경로
    var lendinfo_path: String? = null,  // 대출정보 경로
    var mw_view_path: String? = null,
    var return_path: String? = null,    // 반납 요청 경로
    var split_num: String? = null
)
