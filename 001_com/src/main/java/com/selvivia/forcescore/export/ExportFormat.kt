/*
 * Lists the output formats an export can produce, each with a display label.
 */
package com.selvivia.forcescore.export

enum class ExportFormat(val label: String) {
    TEXT("Text"),
    PDF("PDF"),
}
