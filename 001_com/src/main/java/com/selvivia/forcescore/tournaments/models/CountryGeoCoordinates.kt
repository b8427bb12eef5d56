/*
 * Looks up an approximate latitude and longitude for a country by its two-letter code, using a
 * fixed in-memory table. The lookup ignores case because the code is uppercased before the map is
 * read. The latitude and longitude accessors both go through the same pair lookup, so a code
 * missing from the table gives null from all three.
 */
package com.selvivia.forcescore.tournaments.models

/**
 * Approximate geographic centers of countries, keyed by ISO alpha-2 code.
 * Values are (lat, lon) in decimal degrees.
 */
object CountryGeoCoordinates {
    /**
     * Keys are stored in uppercase. Each value's first element is latitude and its second is
     * longitude, with south and west as negative numbers; for example, "AR" maps to (-38.4,
     * -63.6).
     */
    private val coordinates: Map<String, Pair<Double, Double>> = mapOf(
        "US" to (39.8 to -98.6),
        "GB" to (54.0 to -2.0),
        "AU" to (-25.3 to 133.8),
        "CA" to (56.1 to -106.3),
        "DE" to (51.2 to 10.4),
        "FR" to (46.6 to 2.2),
        "IT" to (42.8 to 12.6),
        "ES" to (40.5 to -3.7),
        "NL" to (52.1 to 5.3),
        "BE" to (50.5 to 4.5),
        "PL" to (51.9 to 19.1),
        "CZ" to (49.8 to 15.5),
        "SE" to (62.0 to 15.0),
        "NO" to (60.5 to 8.5),
        "DK" to (56.0 to 10.0),
        "FI" to (64.0 to 26.0),
        "AT" to (47.5 to 14.6),
        "CH" to (46.8 to 8.2),
        "PT" to (39.4 to -8.2),
        "IE" to (53.4 to -8.2),
        "GR" to (39.1 to 21.8),
        "RO" to (45.9 to 25.0),
        "HU" to (47.2 to 19.5),
        "BG" to (42.7 to 25.5),
        "HR" to (45.1 to 15.2),
        "SK" to (48.7 to 19.7),
        "SI" to (46.2 to 14.8),
        "LT" to (55.2 to 23.9),
        "LV" to (56.9 to 24.6),
        "EE" to (58.6 to 25.0),
        "CY" to (35.1 to 33.4),
        "LU" to (49.8 to 6.1),
        "MT" to (35.9 to 14.4),
        "JP" to (36.2 to 138.3),
        "KR" to (35.9 to 127.8),
        "CN" to (35.9 to 104.2),
        "IN" to (20.6 to 79.0),
        "BR" to (-14.2 to -51.9),
        "MX" to (23.6 to -102.6),
        "AR" to (-38.4 to -63.6),
        "CO" to (4.6 to -74.3),
        "CL" to (-35.7 to -71.5),
        "PE" to (-9.2 to -75.0),
        "VE" to (6.4 to -66.6),
        "EC" to (-1.8 to -78.2),
        "UY" to (-32.5 to -55.8),
        "PY" to (-23.4 to -58.4),
        "BO" to (-16.3 to -63.6),
        "NZ" to (-40.9 to 174.9),
        "SG" to (1.35 to 103.8),
        "MY" to (4.2 to 101.9),
        "TH" to (15.9 to 100.99),
        "VN" to (14.1 to 108.3),
        "PH" to (12.9 to 121.8),
        "ID" to (-0.8 to 113.9),
        "IL" to (31.0 to 34.8),
        "SA" to (23.9 to 45.1),
        "AE" to (23.4 to 53.8),
        "EG" to (26.8 to 30.8),
        "ZA" to (-30.6 to 22.9),
        "NG" to (9.1 to 8.7),
        "KE" to (-0.02 to 37.9),
    )

    /**
     * Uppercases the argument, so "gb" and "GB" both find (54.0, -2.0); a code absent from the
     * table returns null rather than throwing.
     */
    fun coordinatesFor(alpha2: String): Pair<Double, Double>? = coordinates[alpha2.uppercase()]

    /**
     * Takes the first element of the pair, so "us" gives 39.8; an unknown code gives null.
     */
    fun latitudeFor(alpha2: String): Double? = coordinatesFor(alpha2)?.first

    /**
     * Takes the second element of the pair, so "AU" gives 133.8; an unknown code gives null.
     */
    fun longitudeFor(alpha2: String): Double? = coordinatesFor(alpha2)?.second
}
