/*
 * Checks that ListForgeLink builds an import URL for a roster. The query carries the roster name
 * as listname, and in d the GwAppTextExporter text of the roster, deflated and written as unpadded
 * URL-safe Base64. The test undoes both steps and compares the result with a fresh export, so any
 * change to the exporter's output or to the encoding order shows up here.
 */
package com.selvivia.forcescore.export

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import java.net.URI
import java.util.zip.InflaterInputStream
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ListForgeLinkTest {

    private fun points(value: String) = arrayListOf(CostVO(name = "pts", typeId = "points", value = value))

    @Test
    fun linkCarriesTheAppTextOfTheRoster() {
        val boyz = SelectionVO(id = "s1", name = "Boyz", type = "unit", costs = points("80"))
        val roster = RosterVO(
            name = "Waaagh Tuesday",
            gameSystemName = "Warhammer 40,000 11th Edition",
            costs = points("80"),
            forces = arrayListOf(ForceVO(id = "f1", name = "Army Roster", catalogueName = "Xenos - Orks", selections = arrayListOf(boyz))),
        )

        val url = ListForgeLink.url(roster)!!
        assertTrue(url.startsWith(ListForgeLink.IMPORT_URL + "?d="))
        val query = URI(url).rawQuery.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals("Waaagh+Tuesday", query["listname"]?.replace("%20", "+"))
        val deflated = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).decode(query.getValue("d"))
        // InflaterInputStream with its default Inflater expects a zlib header, so the link's data
        // must be deflated in the wrapped, not raw, format.
        val text = InflaterInputStream(deflated.inputStream()).readBytes().decodeToString()
        assertEquals(GwAppTextExporter.export(roster), text)
        assertTrue("Boyz (80 Points)" in text)

        // Rosters of other game systems get no link.
        assertNull(ListForgeLink.url(roster.copy(gameSystemName = "Age of Sigmar")))
    }
}
