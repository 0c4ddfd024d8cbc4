package com.melveto.hyoyeon.job

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionCheckTest {
    private val store = LocalStore()

    @After
    fun close() = store.close()

    private fun answer(version: Int, must: String) {
        store.page("/www.ebookstore.example/xml/app_version.asp",
            """<root><row version_int="$version" must_yn="$must" url="market://details?id=com.melveto.booklive"/></root>""")
    }

    @Test
    fun requiredNewerVersionGivesTheUpdatePage() {
        answer(30032, "Y")
        assertEquals("market://details?id=com.melveto.booklive", VersionCheck(30031).checkVersion(true))
        assertEquals("/www.ebookstore.example/xml/app_version.asp?os=android&developer=booklive&version_int=30031", store.requests[0])
    }

    @Test
    fun optionalOrSameVersionGivesNothing() {
        answer(30032, "N")
        assertNull(VersionCheck(30031).checkVersion(true))
        assertEquals("market://details?id=com.melveto.booklive", VersionCheck(30031).checkVersion(false))
        answer(30031, "Y")
        assertNull(VersionCheck(30031).checkVersion(true))
    }
}
