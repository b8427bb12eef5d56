/*
 * Thumbnail shapes, each with its user-facing label. Square's name and label both equal the
 * "Square" fallback that SettingsStore returns for the thumbnail-shape key.
 */
package com.selvivia.forcescore.settings

enum class ThumbnailShape(val displayName: String) {
    Cookie4Sided("4-Leaf"),
    Arch("Arch"),
    Arrow("Arrow"),
    Bun("Bun"),
    Burst("Burst"),
    Circle("Circle"),
    Cookie("Cookie"),
    Fan("Fan"),
    Gem("Gem"),
    Ghostish("Ghostish"),
    Heart("Heart"),
    Oval("Oval"),
    Pentagon("Pentagon"),
    Pill("Pill"),
    PixelCircle("Pixel Circle"),
    PixelTriangle("Pixel Triangle"),
    Slanted("Slanted"),
    SoftBurst("Soft Burst"),
    Square("Square"),
    Sunny("Sunny"),
    Triangle("Triangle")
}
