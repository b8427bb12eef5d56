/*
 * Decodes roster text with one shared BSParseK, as JSON or the default format, and passes the
 * RosterVO to RosterForceFactory. encodeRoster writes it back out either way.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO

object RosterParser {
    private val parser = BSParseK()

    @Throws(Exception::class)
    fun parseRoster(content: String, isJson: Boolean = false): RosterVO =
        if (isJson) parser.decodeJson(content) else parser.decode(content)

    @Throws(Exception::class)
    fun parseForce(content: String, isJson: Boolean = false): ForceInterface =
        RosterForceFactory.create(parseRoster(content, isJson))

    /**
     * Decode errors still throw; only unknown game systems get a generic force.
     */
    @Throws(Exception::class)
    fun parseForceOrGeneric(content: String, isJson: Boolean = false): ForceInterface =
        RosterForceFactory.createOrGeneric(parseRoster(content, isJson))

    fun encodeRoster(roster: RosterVO, asJson: Boolean = false): String =
        if (asJson) parser.encodeJson(roster) else parser.encode(roster)
}
