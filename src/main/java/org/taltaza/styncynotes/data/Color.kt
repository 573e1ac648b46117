/*
 * Defines eight note colors, each pairing a header shade with a body shade given as 0–255 RGB;
 * ColorSerializer stores them by lowercase name.
 */
package org.taltaza.styncynotes.data

import androidx.compose.ui.graphics.Color as ComposeColor

/**
 * In every entry, each body component is at least the matching header component, e.g. BLUE goes
 * from (61,155,255) to (129,189,255).
 */
enum class Color(val header: ComposeColor, val body: ComposeColor) {
    BLUE(ComposeColor(61, 155, 255), ComposeColor(129, 189, 255)),
    GREEN(ComposeColor(103, 255, 103), ComposeColor(175, 255, 175)),
    MAGENTA(ComposeColor(255, 127, 247), ComposeColor(255, 185, 251)),
    ORANGE(ComposeColor(255, 169, 57), ComposeColor(255, 196, 123)),
    PURPLE(ComposeColor(165, 83, 255), ComposeColor(198, 149, 255)),
    RED(ComposeColor(255, 85, 97), ComposeColor(255, 137, 144)),
    TEAL(ComposeColor(65, 255, 237), ComposeColor(175, 255, 248)),
    YELLOW(ComposeColor(246, 249, 7), ComposeColor(254, 255, 159)),
}
