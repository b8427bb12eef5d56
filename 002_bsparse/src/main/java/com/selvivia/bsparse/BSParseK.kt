/*
 * Converts roster, catalogue, game system and index documents between XML or JSON text and the
 * value objects in the vo package. Each XML method builds its own XML instance over the shared
 * polymorphic module and skips unknown children. Each decode method first removes its schema
 * namespace URI from the input, so elements match classes that have no namespace. All JSON methods
 * share one lenient Json instance, and whole documents are wrapped in one-field root classes.
 * Every decode method rejects blank input with IllegalArgumentException before parsing.
 */
package com.selvivia.bsparse

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.IndexVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.bsparse.vo.serializers.CharacteristicJsonSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import nl.adaptivity.xmlutil.ExperimentalXmlUtilApi
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.serialization.DefaultXmlSerializationPolicy
import nl.adaptivity.xmlutil.serialization.UnknownChildHandler
import nl.adaptivity.xmlutil.serialization.XML

class BSParseK {
    /**
     * XML module: values typed Any can be decoded as either String or ConditionGroupVO, and
     * CharacteristicVO is resolved through its generated serializer.
     */
    private val serializersModule = SerializersModule {
        polymorphic(Any::class) {
            subclass(String::class, String.serializer())
            subclass(ConditionGroupVO::class, ConditionGroupVO.serializer())
        }
        contextual(CharacteristicVO::class, CharacteristicVO.serializer())
    }

    @OptIn(ExperimentalSerializationApi::class)
    private val jsonSerializersModule = SerializersModule {
        // The JSON side uses CharacteristicJsonSerializer for CharacteristicVO instead of the
        // generated serializer that the XML module registers.
        contextual(CharacteristicVO::class, CharacteristicJsonSerializer)
    }

    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        serializersModule = jsonSerializersModule
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = false
        explicitNulls = false
    }

    @OptIn(ExperimentalXmlUtilApi::class)
    @Throws(Exception::class)
    fun decode(content: String): RosterVO {
        // Blank input is rejected here, so callers get a clear message instead of a parser error.
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse roster: file content is empty or blank")
        }
        val xml =
            XML(serializersModule) {
                repairNamespaces = true
                xmlDeclMode = XmlDeclMode.Minimal
                // This second assignment replaces the one above it, so the declaration mode is
                // None.
                xmlDeclMode = XmlDeclMode.None
                policy = DefaultXmlSerializationPolicy {
                    pedantic = false
                    autoPolymorphic = true
                    // Returning an empty list makes the parser skip elements and attributes that
                    // have no matching property, instead of throwing.
                    unknownChildHandler = UnknownChildHandler { _, _, _, _, _ -> emptyList() }
                }
            }

        // Every occurrence of the URI is replaced, not only the root attribute. For example, an
        // xmlns attribute set to the roster URI becomes xmlns="", which puts elements in no
        // namespace.
        val withoutNamespace = content.replace("http://www.battlescribe.net/schema/rosterSchema", "")

        // The target type, RosterVO, is inferred from the return type.
        return xml.decodeFromString(withoutNamespace)
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun encodeSelectionJson(selection: SelectionVO): String {
        // The selection is encoded bare, with no root wrapper key, using the JSON-specific module.
        return json.encodeToString(SelectionVO.serializer(), selection)
    }

    @OptIn(ExperimentalXmlUtilApi::class)
    @Suppress("SpellCheckingInspection")
    fun encode(roster: RosterVO): String {
        val xml =
            XML(serializersModule) {
                xmlDeclMode = XmlDeclMode.Auto
                policy = DefaultXmlSerializationPolicy {
                    pedantic = false
                    autoPolymorphic = true
                    unknownChildHandler = UnknownChildHandler { _, _, _, _, _ -> emptyList() }
                }
            }
        // Auto declaration mode lets the library decide whether to write an XML declaration.
        var result = xml.encodeToString(roster)
        // Ensure the rosterSchema namespace is present if it's missing
        if (!result.contains("xmlns=") && result.contains("<roster")) {
            // The attribute is inserted after every occurrence of the text <roster. This step is
            // skipped if xmlns= appears anywhere in the output.
            result =
                result.replace(
                    "<roster",
                    "<roster xmlns=\"http://www.battlescribe.net/schema/rosterSchema\""
                )
        }

        return result
    }

    @Serializable
    private data class RosterRootJson(val roster: RosterVO)

    @OptIn(ExperimentalSerializationApi::class)
    @Throws(Exception::class)
    fun decodeJson(content: String): RosterVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse roster JSON: file content is empty or blank")
        }
        /**
         * The document is decoded as the wrapper, and its inner roster is returned. Input without
         * a roster key fails, because that property has no default.
         */
        return json.decodeFromString<RosterRootJson>(content).roster
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun encodeJson(roster: RosterVO): String {
        // Encoding through the wrapper produces the same roster key that decodeJson expects.
        return json.encodeToString<RosterRootJson>(RosterRootJson(roster))
    }

    @Serializable
    private data class CatalogueRootJson(val catalogue: CatalogueVO)

    @OptIn(ExperimentalSerializationApi::class)
    @Throws(Exception::class)
    fun decodeCatalogueJson(content: String): CatalogueVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse catalogue JSON: file content is empty or blank")
        }
        /**
         * Same wrapper scheme as decodeJson, but the top-level key is catalogue.
         */
        return json.decodeFromString<CatalogueRootJson>(content).catalogue
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun encodeCatalogueJson(catalogue: CatalogueVO): String {
        return json.encodeToString<CatalogueRootJson>(CatalogueRootJson(catalogue))
    }

    @Serializable
    private data class GameSystemRootJson(val gameSystem: GameSystemVO)

    @OptIn(ExperimentalSerializationApi::class)
    @Throws(Exception::class)
    fun decodeGameSystemJson(content: String): GameSystemVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse game system JSON: file content is empty or blank")
        }
        /**
         * The top-level key must be gameSystem, matching the wrapper's property name.
         */
        return json.decodeFromString<GameSystemRootJson>(content).gameSystem
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun encodeGameSystemJson(gameSystem: GameSystemVO): String {
        // The output has the gameSystem wrapper key, so decodeGameSystemJson can read it back.
        return json.encodeToString<GameSystemRootJson>(GameSystemRootJson(gameSystem))
    }

    @OptIn(ExperimentalXmlUtilApi::class)
    @Throws(Exception::class)
    fun decodeIndex(content: String): IndexVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse index: file content is empty or blank")
        }
        val xml =
            XML(serializersModule) {
                xmlDeclMode = XmlDeclMode.Minimal
                xmlDeclMode = XmlDeclMode.None
                policy = DefaultXmlSerializationPolicy {
                    pedantic = false
                    autoPolymorphic = true
                    unknownChildHandler = UnknownChildHandler { _, _, _, _, _ -> emptyList() }
                }
            }

        // The index schema URI is removed, so elements bind to IndexVO's unqualified names. Unlike
        // decode, this XML instance does not set repairNamespaces.
        val withoutNamespace = content.replace("http://www.battlescribe.net/schema/dataIndexSchema", "")

        return xml.decodeFromString(withoutNamespace)
    }

    @OptIn(ExperimentalXmlUtilApi::class)
    @Throws(Exception::class)
    fun decodeGameSystem(content: String): GameSystemVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse game system: file content is empty or blank")
        }
        val xml =
            XML(serializersModule) {
                xmlDeclMode = XmlDeclMode.Minimal
                xmlDeclMode = XmlDeclMode.None
                policy = DefaultXmlSerializationPolicy {
                    pedantic = false
                    autoPolymorphic = true
                    unknownChildHandler = UnknownChildHandler { _, _, _, _, _ -> emptyList() }
                }
            }

        // The game system schema URI is removed the same way, so its elements resolve without a
        // namespace.
        val withoutNamespace = content.replace("http://www.battlescribe.net/schema/gameSystemSchema", "")

        return xml.decodeFromString(withoutNamespace)
    }

    @OptIn(ExperimentalXmlUtilApi::class)
    @Throws(Exception::class)
    fun decodeCatalogue(content: String): CatalogueVO {
        if (content.isBlank()) {
            throw IllegalArgumentException("Cannot parse catalogue: file content is empty or blank")
        }
        val xml =
            XML(serializersModule) {
                xmlDeclMode = XmlDeclMode.Minimal
                xmlDeclMode = XmlDeclMode.None
                // As in decode, repairNamespaces is enabled here. decodeIndex and decodeGameSystem
                // leave it at the library default.
                repairNamespaces = true
                policy = DefaultXmlSerializationPolicy {
                    pedantic = false
                    autoPolymorphic = true
                    unknownChildHandler = UnknownChildHandler { _, _, _, _, _ -> emptyList() }
                }
            }

        // Strip the schema namespace before parsing
        val withoutNamespace = content.replace("http://www.battlescribe.net/schema/catalogueSchema", "")

        // The result type, CatalogueVO, is inferred from the return type.
        return xml.decodeFromString(withoutNamespace)
    }
}
