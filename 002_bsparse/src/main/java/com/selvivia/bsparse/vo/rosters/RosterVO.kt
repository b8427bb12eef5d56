package com.selvivia.bsparse.vo.rosters

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** A `<roster>` (.ros): its forces, total costs and cost limits. */
@Serializable
@SerialName("roster")
data class RosterVO(
    var id: String = "",
    var name: String = "",
    var battleScribeVersion: String = "",
    var gameSystemId: String = "",
    var gameSystemName: String = "",
    var gameSystemRevision: String = "",
    var generatedBy: String? = null,
    /** The schema namespace; BSParseK.encode writes it on the root element, so it is not serialized. */
    @Transient var xmlns: String = "",
    @XmlElement(true) var customNotes: String? = null,
    @XmlElement(true) @XmlChildrenName("cost") var costs: ArrayList<CostVO>? = null,
    @XmlElement(true) @XmlChildrenName("force") var forces: ArrayList<ForceVO>? = null,
    @XmlElement(true) @XmlChildrenName("costLimit") var costLimits: ArrayList<CostLimitVO>? = null,
)
