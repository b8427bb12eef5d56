// Stands in for the meta and tournament statistics hosts (www.tabletop-stats.example /api/meta and /api/bcp,
// www.meta-service.example synergies and loadouts). Every figure is computed on request from the made-up
// tournament results in data/tournaments.json: events, each with its army lists (placing, faction,
// detachment, units with count, points, category and options). The events keep their spacing but are moved so that
// the newest one falls on today, since the app asks for windows that end now; "days" windows count back from it.
package com.selvivia.stubs

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/**
 * Reads the JSON once at construction and turns every list into an Army: its date is shifted by
 * the same day offset, a missing placing counts as last, it is top quartile when its placing is
 * within ceil(lists/4) (at least 1), the detachment is added to its selections, and its points
 * default to the sum of its units' points. Each route then picks armies through meta (the game
 * system path compared by letters and digits only, ignoring case, plus optional country and date
 * bounds) or bcp (optional query filters, with days counted back from the newest army). Shares,
 * pair counts and monthly changes are then computed fresh from those armies on every request.
 */
class StatsStub(file: File) {
    class Unit(val name: String, val count: Int, val points: Int, val category: String, val models: Int, val options: List<String>)
    class Army(
        val event: String, val date: String, val country: String, val countryCode: String, val gameSystem: String, val edition: String,
        val metaName: String, val placing: Int, val topQuartile: Boolean, val faction: String, val detachment: String,
        val selections: Map<String, String>, val points: Int, val units: List<Unit>,
    ) {
        val month get() = date.take(7)
        fun has(unit: String) = units.any { it.name.equals(unit, true) }
        fun count(unit: String) = units.filter { it.name.equals(unit, true) }.sumOf { it.count }
    }

    private val conf = readJson(file).objectOrEmpty()
    private val colors = conf["factionColors"].objectOrEmpty()
    private val shift = conf["events"].arr().mapNotNull { it.objectOrEmpty().str("date") }.maxOrNull()
        ?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), LocalDate.now(ZoneOffset.UTC)) } ?: 0L
    private val armies: List<Army> = conf["events"].arr().flatMap { e ->
        val ev = e.objectOrEmpty()
        val lists = ev["lists"].arr()
        val quartile = ceil(lists.size / 4.0).toInt().coerceAtLeast(1)
        lists.map { l ->
            val o = l.objectOrEmpty()
            val units = o["units"].arr().map { u ->
                val uo = u.objectOrEmpty()
                Unit(uo.str("name")!!, uo["count"].intOrNull() ?: 1, uo["points"].intOrNull() ?: 0, uo.str("category") ?: "Other", uo["models"].intOrNull() ?: (uo["count"].intOrNull() ?: 1), uo["options"].strs())
            }
            val placing = o["placing"].intOrNull() ?: lists.size
            Army(ev.str("name")!!, LocalDate.parse(ev.str("date")!!).plusDays(shift).toString(), ev.str("country") ?: "", ev.str("countryCode") ?: "", ev.str("gameSystem") ?: "", ev.str("edition") ?: "",
                ev.str("metaGameSystem") ?: "", placing, placing <= quartile, o.str("faction")!!, o.str("detachment") ?: "",
                o["selections"].objectOrEmpty().mapValues { it.value.stringOrNull() ?: "" } + ("Detachment" to (o.str("detachment") ?: "")),
                o["points"].intOrNull() ?: units.sumOf { it.points }, units)
        }
    }
    private val newest = armies.maxOfOrNull { it.date }?.let { LocalDate.parse(it) } ?: LocalDate.now()

    private fun color(faction: String) = colors.str(faction) ?: "#808080"
    private fun pct(n: Int, of: Int) = if (of == 0) 0.0 else 100.0 * n / of
    private fun frac(n: Int, of: Int) = if (of == 0) 0f else n.toFloat() / of
    private fun <T> counts(items: List<T>) = items.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }

    // ---- selection of armies from the query ----

    private fun meta(gs: String?, call: ApplicationCall): List<Army> {
        val q = call.request.queryParameters
        val key = gs.orEmpty().lowercase().filter { it.isLetterOrDigit() }
        return armies.filter { it.metaName.lowercase().filter { c -> c.isLetterOrDigit() } == key }
            .filter { a -> q["countryCode"]?.let { a.countryCode.equals(it, true) } ?: true }
            .filter { a -> q["startDate"]?.let { a.date >= it.take(10) } ?: true }
            .filter { a -> q["endDate"]?.let { a.date <= it.take(10) } ?: true }
    }

    private fun bcp(call: ApplicationCall): List<Army> {
        val q = call.request.queryParameters
        val since = q["days"]?.toLongOrNull()?.let { newest.minusDays(it).toString() }
        return armies
            .filter { a -> q["gameSystem"]?.let { a.gameSystem.equals(it, true) } ?: true }
            .filter { a -> q["edition"]?.let { a.edition.equals(it, true) } ?: true }
            .filter { a -> q["countryCode"]?.let { a.countryCode.equals(it, true) } ?: true }
            .filter { a -> q["country"]?.let { a.country.equals(it, true) } ?: true }
            .filter { a -> q["faction"]?.let { a.faction.equals(it, true) } ?: true }
            .filter { a -> since == null || a.date >= since }
    }

    // ---- shared computations ----

    private fun unitStats(lists: List<Army>): List<Map<String, Any?>> =
        lists.flatMap { a -> a.units.map { it.name } }.distinct().map { name ->
            val withUnit = lists.filter { it.has(name) }
            val amounts = withUnit.map { a -> a.units.filter { it.name == name }.sumOf { it.count } }.sorted()
            mapOf(
                "name" to name,
                "percentOfArmiesContaining" to frac(withUnit.size, lists.size),
                "meanAmount" to amounts.average().toFloat(),
                "medianAmount" to amounts[amounts.size / 2].toFloat(),
                "mostCommonAmount" to counts(amounts).first().key.toFloat(),
                "catalogues" to withUnit.map { it.faction }.distinct(),
                "topLoadouts" to loadouts(withUnit, name),
            )
        }.sortedByDescending { it["percentOfArmiesContaining"] as Float }

    private fun loadouts(withUnit: List<Army>, unit: String) =
        counts(withUnit.flatMap { a -> a.units.filter { it.name.equals(unit, true) }.flatMap { it.options }.distinct() })
            .map { mapOf("name" to it.key, "percentOfArmiesWithUnit" to frac(it.value, withUnit.size)) }

    private class Pair(val a: String, val b: String, val co: Int, val na: Int, val nb: Int, val total: Int) {
        val condBA get() = co.toFloat() / na
        val condAB get() = co.toFloat() / nb
        val lift get() = if (na == 0 || nb == 0) 0f else co.toFloat() * total / (na.toFloat() * nb)
    }

    private fun pairs(lists: List<Army>): List<Pair> {
        val names = lists.flatMap { a -> a.units.map { it.name } }.distinct().sorted()
        val n = names.associateWith { u -> lists.count { it.has(u) } }
        return names.flatMapIndexed { i, a ->
            names.drop(i + 1).mapNotNull { b ->
                val co = lists.count { it.has(a) && it.has(b) }
                if (co == 0) null else Pair(a, b, co, n[a]!!, n[b]!!, lists.size)
            }
        }
    }

    private fun edge(p: Pair) = mapOf(
        "unitA" to p.a, "unitB" to p.b, "cooccurrence" to p.co, "weightedCooccurrence" to p.co,
        "jaccard" to p.co.toFloat() / (p.na + p.nb - p.co), "pmi" to kotlin.math.ln(p.lift.toDouble().coerceAtLeast(1e-9)).toFloat(),
        "lift" to p.lift, "conditionalBGivenA" to p.condBA, "conditionalAGivenB" to p.condAB,
    )

    private fun months(lists: List<Army>) = lists.map { it.month }.distinct().sorted()

    /** Each unit's share of armies per month, and its change between the last two months. */
    private fun unitTrends(lists: List<Army>): List<Map<String, Any?>> {
        val ms = months(lists)
        if (ms.size < 2) return emptyList()
        val byMonth = ms.associateWith { m -> lists.filter { it.month == m } }
        return lists.flatMap { a -> a.units.map { it.name } }.distinct().map { u ->
            val shares = ms.map { m -> byMonth[m]!!.let { l -> frac(l.count { it.has(u) }, l.size) } }
            mapOf("name" to u, "shares" to shares, "velocity" to shares.last() - shares[shares.size - 2], "currentShare" to shares.last(),
                "factions" to lists.filter { it.has(u) }.map { it.faction }.distinct(),
                "preShare" to shares[shares.size - 2], "postShare" to shares.last(),
                "sampleSizePre" to byMonth[ms[ms.size - 2]]!!.size, "sampleSizePost" to byMonth[ms.last()]!!.size)
        }
    }

    private fun countries(lists: List<Army>) = lists.groupBy { it.countryCode }.map { (code, l) ->
        val f = counts(l.map { it.faction })
        mapOf("region" to code, "armies" to l.size, "topFaction" to f.first().key, "topFactions" to f.map { mapOf("name" to it.key, "count" to it.value) })
    }.sortedByDescending { it["armies"] as Int }

    private fun timeline(lists: List<Army>): Map<String, Any?> {
        val trends = unitTrends(lists)
        return mapOf(
            "months" to months(lists).map { m ->
                val l = lists.filter { it.month == m }
                mapOf("month" to m, "totalArmies" to l.size,
                    "factions" to counts(l.map { it.faction }).map { mapOf("name" to it.key, "count" to it.value, "share" to frac(it.value, l.size)) })
            },
            "topFactions" to counts(lists.map { it.faction }).take(6).map { it.key },
            "milestones" to emptyList<Any>(),
            "hotUnits" to trends.filter { (it["velocity"] as Float) > 0 }.sortedByDescending { it["velocity"] as Float }.take(5),
            "coolingUnits" to trends.filter { (it["velocity"] as Float) < 0 }.sortedBy { it["velocity"] as Float }.take(5),
            "totalUniqueUnits" to lists.flatMap { a -> a.units.map { it.name } }.distinct().size,
            "firstArmyDate" to lists.minOfOrNull { it.date },
        )
    }

    fun Route.stats() {
        // ---- /api/meta/{gameSystem}/… ----
        get("/api/meta/{gs}/capabilities") {
            val l = meta(call.parameters["gs"], call)
            call.respondJson(mapOf("gameSystem" to call.parameters["gs"], "tournaments" to l.isNotEmpty(),
                "editions" to l.map { it.edition }.distinct(), "synergyValidation" to l.isNotEmpty()))
        }
        get("/api/meta/{gs}/reports") {
            val l = meta(call.parameters["gs"], call)
            if (l.isEmpty()) return@get call.respondJson(emptyList<Any>())
            val from = l.minOf { it.date }; val to = l.maxOf { it.date }
            val factions = counts(l.map { it.faction })
            val winners = counts(l.filter { it.placing == 1 }.map { it.faction })
            val top = unitStats(l).take(3).joinToString { "${it["name"]} (${Math.round(100 * (it["percentOfArmiesContaining"] as Float))}%)" }
            val body = "${l.size} armies from ${l.map { it.event }.distinct().size} events, $from to $to.\n" +
                "Most played: ${factions.joinToString { "${it.key} (${it.value})" }}.\n" +
                "Event wins: ${winners.joinToString { "${it.key} (${it.value})" }}.\n" +
                "Most taken units: $top."
            call.respondJson(listOf(mapOf(
                "reportType" to "factions", "gameSystemName" to call.parameters["gs"], "date" to to,
                "title" to "Factions in ${l.size} armies",
                "results" to factions.associate { it.key to mapOf("value" to it.value, "hexColor" to color(it.key)) },
                "topUnits" to unitStats(l).take(10),
                "latestMetaReport" to mapOf("id" to "${call.parameters["gs"]}-$from-$to", "date" to to, "dateRangeStart" to from,
                    "dateRangeEnd" to to, "body" to body, "gameSystemName" to call.parameters["gs"]),
            )))
        }
        get("/api/meta/{gs}/top-units") { call.respondJson(mapOf("unitMetaStats" to unitStats(meta(call.parameters["gs"], call)))) }
        get("/api/meta/{gs}/detachments") {
            val faction = call.request.queryParameters["faction"]
            val unit = call.request.queryParameters["unit"]
            val l = meta(call.parameters["gs"], call).filter { a -> faction == null || a.faction.equals(faction, true) }
            val withUnit = unit?.let { u -> l.filter { it.has(u) } }
            call.respondJson(mapOf("faction" to (faction ?: ""), "reportingArmies" to l.size, "windowDays" to 90, "overlapping" to false,
                "detachments" to counts(l.map { it.detachment }).map { d ->
                    val n = withUnit?.count { it.detachment == d.key }
                    mapOf("name" to d.key, "armies" to d.value, "percentOfArmies" to frac(d.value, l.size),
                        "armiesWithUnit" to n, "unitShare" to n?.let { frac(it, d.value) })
                }))
        }
        get("/api/meta/{gs}/synergies/{unit}") {
            val unit = call.parameters["unit"]!!
            val l = meta(call.parameters["gs"], call)
            call.respondJson(pairs(l).filter { it.a.equals(unit, true) || it.b.equals(unit, true) }.map { p ->
                val mine = p.a.equals(unit, true)
                val cond = if (mine) p.condBA else p.condAB
                mapOf("unit" to if (mine) p.b else p.a, "conditional" to cond, "lift" to p.lift, "score" to cond * p.lift, "cooccurrence" to p.co)
            }.sortedByDescending { it["score"] as Float })
        }
        get("/api/meta/{gs}/link-analysis") {
            val q = call.request.queryParameters
            val l = meta(call.parameters["gs"], call).filter { a -> q["faction"]?.let { a.faction.equals(it, true) } ?: true }
            val minCo = q["minCooccurrence"]?.toIntOrNull() ?: 1
            val minArmies = q["minUnitArmies"]?.toIntOrNull() ?: 1
            val nodes = unitStats(l).filter { s -> l.count { it.has(s["name"] as String) } >= minArmies }.take(q["maxNodes"]?.toIntOrNull() ?: 50)
            val names = nodes.map { it["name"] as String }.toSet()
            val edges = pairs(l).filter { it.co >= minCo && it.a in names && it.b in names }
            val community = names.associateWith { u -> counts(l.filter { it.has(u) }.map { it.faction }).first().key }
            call.respondJson(mapOf(
                "gameSystem" to call.parameters["gs"], "totalArmiesAnalyzed" to l.size, "minCooccurrenceFilter" to minCo,
                "totalNodes" to nodes.size, "totalEdges" to edges.size,
                "nodes" to nodes.map { s ->
                    val u = s["name"] as String
                    val degree = edges.count { it.a == u || it.b == u }
                    mapOf("name" to u, "armiesCount" to l.count { it.has(u) }, "averagePerArmy" to s["meanAmount"],
                        "pagerank" to frac(degree, edges.size * 2), "degreeCentrality" to frac(degree, (names.size - 1).coerceAtLeast(1)), "community" to community[u])
                },
                "edges" to edges.map { edge(it) },
                "communities" to community.entries.groupBy({ it.value }, { it.key }).values.toList(),
                "topSynergies" to edges.sortedByDescending { it.lift }.take(5).map { edge(it) },
            ))
        }
        get("/api/meta/{gs}/timeline") { call.respondJson(timeline(meta(call.parameters["gs"], call))) }
        get("/api/meta/{gs}/countries") { call.respondJson(countries(meta(call.parameters["gs"], call))) }
        get("/api/meta/{gs}/overview") {
            val l = meta(call.parameters["gs"], call)
            val t = timeline(l)
            call.respondJson(mapOf("gameSystem" to call.parameters["gs"], "totalUniqueUnits" to t["totalUniqueUnits"], "firstArmyDate" to t["firstArmyDate"],
                "trendingUnits" to t["hotUnits"], "coolingUnits" to t["coolingUnits"],
                "topSynergies" to pairs(l).sortedByDescending { it.lift }.take(5).map { edge(it) }, "topCountries" to countries(l).take(5)))
        }
        get("/api/meta/{gs}/synergies-multi") {
            // Each unit as "Name", or "Name*N" for a unit taken N times: armies that take it at least N times.
            val wanted = call.request.queryParameters["units"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .associate { u -> u.substringBeforeLast('*').trim() to (u.substringAfterLast('*', "").toIntOrNull() ?: 1) }
            val units = wanted.keys
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 10
            val l = meta(call.parameters["gs"], call).filter { a -> wanted.all { (u, n) -> a.count(u) >= n } }
            call.respondJson(counts(l.flatMap { a -> a.units.map { it.name }.distinct() }.filter { u -> units.none { it.equals(u, true) } }).take(limit).map { e ->
                val withBoth = l.filter { it.has(e.key) }
                mapOf("unit" to e.key, "cooccurrence" to e.value, "conditional" to frac(e.value, l.size), "queriedArmiesCount" to l.size,
                    "topOptions" to counts(withBoth.flatMap { a -> a.units.filter { it.name == e.key }.flatMap { it.options }.distinct() })
                        .map { mapOf("name" to it.key, "armies" to it.value, "frequency" to frac(it.value, withBoth.size)) })
            })
        }
        get("/api/meta/{gs}/unit-loadouts") {
            val unit = call.request.queryParameters["unitName"] ?: return@get call.notFound()
            val withUnit = meta(call.parameters["gs"], call).filter { it.has(unit) }
            call.respondJson(mapOf("unitName" to unit, "armiesWithUnit" to withUnit.size, "topLoadouts" to loadouts(withUnit, unit)))
        }
        // {faction}/reports comes after the fixed names above, which win over the parameter
        get("/api/meta/{gs}/{faction}/reports") {
            val f = call.parameters["faction"]!!
            val d = call.request.queryParameters["detachment"]
            call.respondJson(mapOf("unitMetaStats" to unitStats(meta(call.parameters["gs"], call)
                .filter { it.faction.equals(f, true) && (d == null || it.detachment.equals(d, true)) })))
        }

        // ---- /api/bcp/… (percentages 0–100) ----
        get("/api/bcp/factions") {
            val l = bcp(call)
            call.respondJson(l.groupBy { it.faction }.map { (f, a) ->
                mapOf("factionName" to f, "playerCount" to a.size, "representationPercent" to pct(a.size, l.size),
                    "wins" to a.count { it.placing == 1 }, "podiums" to a.count { it.placing <= 2 })
            }.sortedByDescending { it["playerCount"] as Int })
        }
        get("/api/bcp/podiums") {
            call.respondJson(bcp(call).filter { it.placing <= 2 }.sortedWith(compareByDescending<Army> { it.date }.thenBy { it.placing }).map {
                mapOf("eventName" to it.event, "eventEndDate" to it.date, "country" to it.country, "countryCode" to it.countryCode, "placing" to it.placing,
                    "factionName" to it.faction, "detachmentName" to it.detachment, "color" to color(it.faction))
            })
        }
        get("/api/bcp/countries") {
            call.respondJson(bcp(call).groupBy { it.countryCode }.map { (code, a) ->
                mapOf("countryCode" to code, "displayName" to a.first().country, "playerCount" to a.size, "wins" to a.count { it.placing == 1 },
                    "podiums" to a.count { it.placing <= 2 },
                    "topFactions" to counts(a.filter { it.placing <= 2 }.map { it.faction }).map { mapOf("factionName" to it.key, "podiums" to it.value) })
            }.sortedByDescending { it["playerCount"] as Int })
        }
        get("/api/bcp/monthly-trends") {
            val l = bcp(call)
            val ms = months(l)
            if (ms.size < 2) return@get call.respondJson(mapOf("hasEnoughData" to false, "latestMonth" to ms.lastOrNull()))
            val cur = l.filter { it.month == ms.last() }; val prev = l.filter { it.month == ms[ms.size - 2] }
            val rows = l.map { it.faction }.distinct().map { f ->
                val c = pct(cur.count { it.faction == f }, cur.size); val p = pct(prev.count { it.faction == f }, prev.size)
                mapOf("factionName" to f, "currentPercent" to c, "previousPercent" to p, "deltaPercent" to c - p, "icon" to "", "color" to color(f))
            }
            call.respondJson(mapOf("hasEnoughData" to true, "latestMonth" to ms.last(), "previousMonth" to ms[ms.size - 2],
                "winners" to rows.filter { (it["deltaPercent"] as Double) > 0 }.sortedByDescending { it["deltaPercent"] as Double },
                "losers" to rows.filter { (it["deltaPercent"] as Double) < 0 }.sortedBy { it["deltaPercent"] as Double }))
        }
        get("/api/bcp/podiums-timeline") {
            val podiums = bcp(call).filter { it.placing <= 2 }
            val top = counts(podiums.map { it.faction }).take(6).map { it.key }
            call.respondJson(mapOf(
                "months" to months(podiums).map { m ->
                    val p = podiums.filter { it.month == m }
                    mapOf("month" to m, "totalPodiums" to p.size,
                        "factions" to counts(p.map { it.faction }).map { mapOf("name" to it.key, "count" to it.value, "share" to frac(it.value, p.size)) })
                },
                "topFactions" to top, "colors" to top.map { color(it) }, "icons" to top.map { "" }))
        }
        get("/api/bcp/top-selections") {
            val field = call.request.queryParameters["field"] ?: return@get call.notFound()
            val podiums = bcp(call).filter { it.placing <= 2 && !it.selections[field].isNullOrBlank() }
            call.respondJson(podiums.groupBy { it.selections[field]!! }.map { (v, a) ->
                mapOf("value" to v, "podiumCount" to a.size, "podiumSharePercent" to pct(a.size, podiums.size), "wins" to a.count { it.placing == 1 })
            }.sortedByDescending { it["podiumCount"] as Int })
        }
        get("/api/bcp/unit-inclusion-quadrant") {
            val l = bcp(call); val top = l.filter { it.topQuartile }
            call.respondJson(mapOf("hasEnoughData" to top.isNotEmpty(), "faction" to call.request.queryParameters["faction"],
                "totalLists" to l.size, "topQuartileLists" to top.size,
                "units" to l.flatMap { a -> a.units.map { it.name } }.distinct().map { u ->
                    val all = l.count { it.has(u) }; val t = top.count { it.has(u) }
                    mapOf("canonicalUnitID" to u, "allListsCount" to all, "allListsPercent" to pct(all, l.size),
                        "topQuartileCount" to t, "topQuartilePercent" to pct(t, top.size), "deltaPercent" to pct(t, top.size) - pct(all, l.size))
                }.sortedByDescending { it["deltaPercent"] as Double }))
        }
        get("/api/bcp/points-allocation") {
            val l = bcp(call)
            val models = l.sumOf { a -> a.units.sumOf { it.models } }
            call.respondJson(mapOf("hasEnoughData" to l.isNotEmpty(), "faction" to call.request.queryParameters["faction"], "totalListsConsidered" to l.size,
                "categories" to l.flatMap { a -> a.units.map { it.category } }.distinct().map { c ->
                    mapOf("category" to c, "listsIncluding" to l.count { a -> a.units.any { it.category == c } },
                        "averagePercentOfListPoints" to l.map { a -> pct(a.units.filter { it.category == c }.sumOf { it.points }, a.points) }.average())
                }.sortedByDescending { it["averagePercentOfListPoints"] as Double },
                "averagePointsPerModel" to if (models == 0) null else l.sumOf { it.points }.toDouble() / models,
                "averageModelsPerList" to if (l.isEmpty()) null else models.toDouble() / l.size))
        }
        get("/api/bcp/unit-monthly-trends") {
            val l = bcp(call); val ms = months(l)
            if (ms.size < 2) return@get call.respondJson(mapOf("hasEnoughData" to false, "faction" to call.request.queryParameters["faction"]))
            val cur = l.filter { it.month == ms.last() }; val prev = l.filter { it.month == ms[ms.size - 2] }
            val rows = l.flatMap { a -> a.units.map { it.name } }.distinct().map { u ->
                val c = pct(cur.count { it.has(u) }, cur.size); val p = pct(prev.count { it.has(u) }, prev.size)
                mapOf("canonicalUnitID" to u, "currentPercent" to c, "previousPercent" to p, "deltaPercent" to c - p)
            }
            call.respondJson(mapOf("hasEnoughData" to true, "faction" to call.request.queryParameters["faction"], "latestMonth" to ms.last(), "previousMonth" to ms[ms.size - 2],
                "winners" to rows.filter { (it["deltaPercent"] as Double) > 0 }.sortedByDescending { it["deltaPercent"] as Double },
                "losers" to rows.filter { (it["deltaPercent"] as Double) < 0 }.sortedBy { it["deltaPercent"] as Double }))
        }
        get("/api/bcp/synergy-validation") {
            val l = bcp(call); val top = l.filter { it.topQuartile }
            val checked = pairs(l).flatMap { p -> listOf(p.a to p.b, p.b to p.a) }.map { (u, partner) ->
                val casual = frac(l.count { it.has(u) && it.has(partner) }, l.count { it.has(u) }).toDouble()
                val tu = top.count { it.has(u) }
                val tourn = frac(top.count { it.has(u) && it.has(partner) }, tu).toDouble()
                val base = frac(top.count { it.has(partner) }, top.size).toDouble()
                mapOf("unit" to u, "partner" to partner, "casualConditional" to casual, "tournamentConditional" to tourn,
                    "tournamentBaseline" to base, "validatesAboveBaseline" to (tu > 0 && tourn > base), "sampleSize" to tu)
            }
            val (ok, notOk) = checked.partition { it["validatesAboveBaseline"] == true }
            val margin = { m: Map<String, Any?> -> (m["tournamentConditional"] as Double) - (m["tournamentBaseline"] as Double) }
            call.respondJson(mapOf("hasEnoughData" to top.isNotEmpty(), "faction" to call.request.queryParameters["faction"],
                "gameSystem" to (call.request.queryParameters["gameSystem"] ?: ""), "totalPairsChecked" to checked.size,
                "pairsValidated" to ok.size, "pairsNotValidated" to checked.size - ok.size, "totalTournamentPlacementsConsidered" to top.size,
                "bestValidating" to ok.sortedByDescending(margin).take(5), "worstValidating" to notOk.sortedBy(margin).take(5)))
        }
    }
}
