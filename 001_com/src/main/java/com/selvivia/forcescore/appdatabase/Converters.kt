/*
 * Room stores List<String> as comma-joined text and reads it back by splitting; an empty string
 * reads as an empty list.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.TypeConverter

class Converters {
  @TypeConverter
  fun fromStringList(value: String): List<String> {
    return if (value.isEmpty()) emptyList() else value.split(",")
  }

  @TypeConverter fun fromListString(list: List<String>): String = list.joinToString(",")
}
