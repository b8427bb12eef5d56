package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlChildrenName
import nl.adaptivity.xmlutil.serialization.XmlElement

/** The repository `<dataIndex>` that lists its files. */
@Serializable
@SerialName("dataIndex")
data class IndexVO(
    val name: String = "",
    @XmlElement(true) @XmlChildrenName("dataIndexEntry") val dataIndexEntries: ArrayList<Entry>? = null,
) {
    /** A `<dataIndexEntry filePath dataName>` of the index. */
    @Serializable
    @SerialName("dataIndexEntry")
    data class Entry(
        val filePath: String = "",
        val dataType: String = "",
        val dataId: String = "",
        val dataName: String = "",
        val dataRevision: String = "",
    )
}
