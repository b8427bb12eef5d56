package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

class NameGeneratorHelper {
    interface NameGeneratable {
        fun name(`for`: Gender): String
    }

    // Builds random names by joining randomly picked word parts
    @Serializable
    data class FlexibleNameLists(
        val parts: List<String>,
        val numberOfNames: List<Int>,
        val partsPerName: List<Int>,
        val separators: List<String>? = null,
        val suffix: List<String>? = null
    ) : NameGeneratable {

        override fun name(`for`: Gender): String {
            // Every list that random() draws from must be non-empty, or it throws
            // NoSuchElementException. A count of zero or less gives an empty name, plus any
            // suffix.
            val howMany = this.numberOfNames.random()

            val separator = this.separators?.random() ?: " "

            val names = mutableListOf<String>()

            for (idx in 1..howMany) {
                val nameParts = this.partsPerName.random()
                val nameBuilder = StringBuilder()

                for (partIdx in 1..nameParts) {
                    nameBuilder.append(this.parts.random())
                }

                // Only the first letter is uppercased, so parts "ka","ro" joined with "-" give
                // "Karo-Roka".
                names.add(nameBuilder.toString().capitalize())
            }

            var name = names.joinToString(separator)

            // The suffix is appended with no separator.
            this.suffix?.let {
                name += it.random()
            }

            return name
        }
    }

    enum class Gender {
        male, female
    }

    companion object {
        val shared: NameGeneratorHelper by lazy {
            NameGeneratorHelper()
        }
    }
}
