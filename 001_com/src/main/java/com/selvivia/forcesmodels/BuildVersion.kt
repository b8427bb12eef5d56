/*
 * Exposes the build version as a compile-time string constant.
 */
package com.selvivia.forcesmodels

object BuildVersion {
    const val VERSION = "2026.9.10"
}
