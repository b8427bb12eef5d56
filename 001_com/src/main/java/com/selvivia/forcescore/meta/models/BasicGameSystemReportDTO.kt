/*
 * Carries one game system's report, with string-keyed results and an optional meta report, title
 * and top-unit list.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * The last three properties default to null, so decoding accepts input that omits them.
 */
@Serializable
data class BasicGameSystemReportDTO(
    var reportType: String,
    var gameSystemName: String,
    var date: String,
    var results: Map<String, ReportItem>,
    var latestMetaReport: MetaReportDTO? = null,
    var title: String? = null,
    var topUnits: List<UnitMetaStatDTO>? = null
)
