/*
 * Tests BSParseK against sample roster, game system and catalogue files read from stubs/data,
 * found under the basedir system property or else the working directory. It covers XML decoding
 * with field checks and XML and JSON round trips that must give equal objects. It also covers
 * zipped input, rejection of blank or wrongly rooted input, and skipping of unknown elements.
 * Round-trip equality relies on data-class equals, which compares every nested list as well.
 */
package com.selvivia.bsparse

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BSParseKTest {
    private val parser = BSParseK()
    private val data = File(System.getProperty("basedir") ?: ".", "stubs/data")
    private val rosXml = File(data, "rosters/Made-Up Warband.ros").readText()
    private val gstXml = File(data, "gamesystem/Made-Up Skirmish.gst").readText()
    private val catXml = File(data, "gamesystem/Made-Up Faction.cat").readText()

    @Test
    fun rosterXmlRoundTripsWithForcesCostsAndChildForce() {
        val roster = parser.decode(rosXml)
        val warband = roster.forces!!.single()
        assertEquals("Made-Up Skirmish", roster.gameSystemName)
        assertEquals("500", roster.costLimits!!.single().value)
        assertEquals(listOf("Captain", "Guards"), warband.selections!!.map { it.name })
        assertEquals("Old Brann", warband.selections!![0].customName)
        // The characteristic text is read through value(), and the trailing quote character must
        // survive decoding.
        assertEquals("6\"", warband.selections!![0].profiles!![0].characteristics!![0].value())
        assertEquals("Allied Band", warband.forces!!.single().name)

        val written = parser.encode(roster)
        // The namespace must appear in the output even though RosterVO leaves xmlns out of
        // serialization.
        assertTrue(written.contains("xmlns=\"http://www.battlescribe.net/schema/rosterSchema\""))
        // Decoding the written XML must equal the first decode field by field, nested forces and
        // selections included.
        assertEquals(roster, parser.decode(written))
    }

    @Test
    fun zippedRosterDecodesLikeThePlainFile() {
        // Builds a one-entry zip in memory. use closes the stream, which finishes the archive
        // before toByteArray reads the bytes.
        val zipped = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("Made-Up Warband.ros")); it.write(rosXml.toByteArray()) }
        }.toByteArray()
        // Only the first entry is read back, so both decodes receive the same text, one of them
        // after passing through a zip.
        val unzipped = ZipInputStream(zipped.inputStream()).use { it.nextEntry; it.readBytes().decodeToString() }
        assertEquals(parser.decode(rosXml), parser.decode(unzipped))
    }

    @Test
    fun gameSystemAndCatalogueDecodeAndRoundTripThroughJson() {
        val gameSystem = parser.decodeGameSystem(gstXml)
        assertEquals("Allied Band", gameSystem.forceEntries!!.single().forceEntries!!.single().name)
        assertEquals(gameSystem, parser.decodeGameSystemJson(parser.encodeGameSystemJson(gameSystem)))

        val catalogue = parser.decodeCatalogue(catXml)
        val guards = catalogue.sharedSelectionEntries!!.single { it.name == "Guards" }
        assertEquals("mus-se-captain", guards.profiles!![0].modifiers!![0].conditions!![0].childId)
        assertEquals("and", guards.modifiers!![0].conditionGroups!![0].type)
        val json = parser.encodeCatalogueJson(catalogue)
        // The characteristic value must appear as a plain "value" JSON field, with its quote
        // character escaped.
        assertTrue(json.contains("\"value\":\"5\\\"\""))
        assertEquals(catalogue, parser.decodeCatalogueJson(json))

        val roster = parser.decode(rosXml)
        assertEquals(roster, parser.decodeJson(parser.encodeJson(roster)))
    }

    @Test
    fun blankOrMisshapenInputIsRejected() {
        // Blank or empty text must raise IllegalArgumentException for the XML and JSON decoders
        // alike, while a JSON object without a roster root may fail with any exception.
        assertFailsWith<IllegalArgumentException> { parser.decode("  ") }
        assertFailsWith<IllegalArgumentException> { parser.decodeCatalogue("") }
        assertFailsWith<IllegalArgumentException> { parser.decodeGameSystemJson("\n") }
        assertFailsWith<Exception> { parser.decodeJson("{\"notRoster\":{}}") }
    }

    @Test
    fun unknownElementsAreSkipped() {
        // futureElement has no matching field, so decoding must ignore it and still read the
        // entries that follow it.
        val index = parser.decodeIndex(
            """<dataIndex name="Made-Up" xmlns="http://www.battlescribe.net/schema/dataIndexSchema">
              |<futureElement a="1"/><dataIndexEntries>
              |<dataIndexEntry filePath="Made-Up Faction.cat" dataType="catalogue" dataId="mus-fac" dataName="Made-Up Faction" dataRevision="2"/>
              |</dataIndexEntries></dataIndex>""".trimMargin()
        )
        assertEquals("Made-Up Faction.cat", index.dataIndexEntries!!.single().filePath)
    }
}
