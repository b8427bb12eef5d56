package com.selvivia.forcescore.export

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

/** zlib-wrapped deflate of [data]; null when compressing fails. */
fun zlibDeflate(data: ByteArray): ByteArray? = runCatching {
    val out = ByteArrayOutputStream()
    DeflaterOutputStream(out).use { it.write(data) }
    out.toByteArray()
}.getOrNull()
