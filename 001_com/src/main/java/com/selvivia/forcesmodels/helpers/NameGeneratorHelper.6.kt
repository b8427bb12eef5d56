package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

class NameGeneratorHelper internal constructor() {

    companion object {
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    enum class Gender {
        male, female
    }

    interface NameGeneratable {
        fun name(`for`: Gender): String
    }

    @Serializable
    data class RacialNameLists (
        val prefix: List<String>? = null,
        val seperators: List<String>? = null,
        val seperator: String? = null,
        val male: GenderedNames? = null,
        val female: GenderedNames? = null,
        val universal: GenderedNames? = null
    ) : NameGeneratable {

        override fun name(`for`: Gender): String {
            // Gendered names are pooled with universal names, so either list alone is enough.
            val genderedList = if (`for` == Gender.male) male else female
            val universalList = universal

            val firstpool = ArrayList<String>()
            val lastPool = ArrayList<String>()

            genderedList?.run {
                firstpool.addAll(first)
                lastPool.addAll(last)
            }

            universalList?.run {
                firstpool.addAll(first)
                lastPool.addAll(last)
            }

            // Both pools must be non-empty here; random() throws NoSuchElementException when
            // neither the gendered nor the universal list supplies a name.
            val first = firstpool.random()
            val last = lastPool.random()

            val prefixes = prefix?.toMutableList()
            // A single space is the default only when seperators is null; an empty list with no
            // seperator makes random() below throw.
            val seperators = seperators?.toMutableList() ?: mutableListOf(" ")
            seperator?.run {
                seperators.add(this)
            }

            val prefix = prefixes?.randomOrNull()
            val seperator = seperators.random()
            // One separator is picked and reused between prefix, first and last name.
            return prefix?.let {
                "$it$seperator$first$seperator$last"
            } ?: "$first$seperator$last"
        }

        inline fun <T1, T2, R> safeLet(
            p1: T1?,
            p2: T2?,
            block: (T1, T2) -> R
        ): R? {
            return if (p1 != null && p2 != null) block(p1, p2) else null
        }
    }
}
