/*
 * Builds the app's Material 3 colour schemes and draws a fixed set of line icons. cyradexColors
 * returns darkColorScheme or lightColorScheme depending on its flag; roles it does not pass keep
 * that builder's defaults. Mark names every icon, and AppMark draws one of them in a single tint.
 * The tint defaults to onSurface of the current MaterialTheme, so icons follow whichever scheme
 * the caller installs there. AppMark sets a content description only when it receives one.
 */
package online.cyradex.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Fixed light and dark palettes, and a set of line glyphs drawn on a Canvas
// from a 24×24 grid.

fun cyradexColors(dark: Boolean): ColorScheme =
    if (dark) darkColorScheme(
        primary = Color(0xFFC9F27B),
        onPrimary = Color(0xFF142D29),
        primaryContainer = Color(0xFF2D4737),
        onPrimaryContainer = Color(0xFFD8EACB),
        secondary = Color(0xFFB9CFAC),
        onSecondary = Color(0xFF142D29),
        secondaryContainer = Color(0xFF293C32),
        onSecondaryContainer = Color(0xFFE1ECD7),
        tertiary = Color(0xFFC9F27B),
        tertiaryContainer = Color(0xFF293C32),
        onTertiaryContainer = Color(0xFFE1ECD7),
        background = Color(0xFF101C19),
        onBackground = Color(0xFFF1F5EC),
        surface = Color(0xFF15231E),
        onSurface = Color(0xFFF1F5EC),
        surfaceVariant = Color(0xFF23362B),
        onSurfaceVariant = Color(0xFFB6C4B6),
        outline = Color(0xFF56695B),
        outlineVariant = Color(0xFF293C32),
        surfaceContainer = Color(0xFF1B2B23),
        surfaceContainerHigh = Color(0xFF23362B),
        surfaceContainerLow = Color(0xFF15231E),
    ) else lightColorScheme(
        primary = Color(0xFF234D36),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFC9F27B),
        onPrimaryContainer = Color(0xFF142D29),
        secondary = Color(0xFF536849),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE1ECCF),
        onSecondaryContainer = Color(0xFF243A28),
        tertiary = Color(0xFF365641),
        tertiaryContainer = Color(0xFFE1ECCF),
        onTertiaryContainer = Color(0xFF243A28),
        background = Color(0xFFF8F9F4),
        onBackground = Color(0xFF18231C),
        surface = Color(0xFFFDFEF9),
        onSurface = Color(0xFF18231C),
        surfaceVariant = Color(0xFFEEF2E6),
        onSurfaceVariant = Color(0xFF657061),
        outline = Color(0xFF8A9584),
        outlineVariant = Color(0xFFE4E9DD),
        surfaceContainer = Color(0xFFF0F3E8),
        surfaceContainerHigh = Color(0xFFE9EEDF),
        surfaceContainerLow = Color(0xFFF7F9F1),
    )

/**
 * Each constant has exactly one branch in the when inside AppMark. A new constant needs its
 * geometry added there.
 */
enum class Mark { FEED, CHAT, SPACE, SETTINGS, BACK, SEARCH, COMPOSE, MORE, PIN, ARCHIVE, BOOKMARK, SEND, ATTACH, COPY, REPLY, EDIT, DELETE, CHECK, CLOSE, PERSON, PALETTE, DEVICE, INFO, SUN, MOON, MIC, PLAY, PAUSE, STOP, LOCK, EYE }

// Glyph geometry is laid out on a 24×24 grid and scaled to the canvas size.
@Composable
fun AppMark(
    mark: Mark,
    description: String?,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) = Canvas(
    modifier = modifier.size(24.dp)
        .then(
            if (description != null) {
                // The description only goes into accessibility semantics when it is non-null. With
                // null, the icon is treated as decorative.
                Modifier.semantics {
                    contentDescription = description
                }
            } else {
                // Modifier is the identity for then, so a null description leaves the caller's
                // chain plus the 24.dp size unchanged.
                Modifier
            },
        ),
) {
    // The factor is the canvas pixel size divided by 24, pivoting at the top-left corner. On a
    // 48×48 px canvas the factor is 2, so (12, 7) lands at (24, 14) px. Each axis scales
    // separately, so a non-square canvas turns circles into ellipses.
    withTransform({ scale(size.width / 24f, size.height / 24f, Offset.Zero) }) {
        // The width is in grid units and is scaled with everything else. At factor 2 it draws 3.4
        // px wide.
        val stroke = Stroke(width = 1.7f, cap = StrokeCap.Round)
        // Matches the width and cap of stroke, so plain segments look like path and outline edges.
        // (x, y) is the start and (xx, yy) the end.
        fun line(x: Float, y: Float, xx: Float, yy: Float) = drawLine(
            tint, Offset(x, y), Offset(xx, yy), strokeWidth = 1.7f, cap = StrokeCap.Round,
        )
        // Builds a fresh Path on each call and strokes it. Paths that skip close() keep their ends
        // open, which ARCHIVE, COPY and DELETE rely on.
        fun path(block: Path.() -> Unit) = drawPath(Path().apply(block), tint, style = stroke)
        // (x, y) is the top-left corner and (w, h) the size. The corner radius defaults to 3 grid
        // units.
        fun round(x: Float, y: Float, w: Float, h: Float, r: Float = 3f) =
            drawRoundRect(
                tint, Offset(x, y), Size(w, h), CornerRadius(r),
                style = stroke,
            )
        // Outlines pass style = stroke. The drawCircle and drawRoundRect calls that omit it, such
        // as dots, PLAY, PAUSE and STOP, use the default fill.
        when (mark) {
            // An 18×18 frame with a 5×5 thumbnail, two short lines beside it and two lines below.
            // The last line stops at x=15.
            Mark.FEED -> {
                round(3f, 3f, 18f, 18f)
                round(6f, 6f, 5f, 5f, 1f)
                line(14f, 7f, 18f, 7f)
                line(14f, 10f, 18f, 10f)
                line(6f, 15f, 18f, 15f)
                line(6f, 18f, 15f, 18f)
            }
            // A bubble with quadratic corners. The tail leaves the bottom edge at (9, 18), dips to
            // (4, 21) and rises back to (4, 17).
            Mark.CHAT ->
                path {
                    moveTo(6f, 4f)
                    lineTo(18f, 4f)
                    quadraticTo(21f, 4f, 21f, 7f)
                    lineTo(21f, 15f)
                    quadraticTo(21f, 18f, 18f, 18f)
                    lineTo(9f, 18f)
                    lineTo(4f, 21f)
                    lineTo(4f, 17f)
                    quadraticTo(2f, 17f, 2f, 14f)
                    lineTo(2f, 7f)
                    quadraticTo(2f, 4f, 6f, 4f)
                    close()
                }
            // Four 7×7 tiles inside a 3-unit margin, separated by a 4-unit gap between x or y 10
            // and 14.
            Mark.SPACE -> {
                round(3f, 3f, 7f, 7f, 2f)
                round(14f, 3f, 7f, 7f, 2f)
                round(3f, 14f, 7f, 7f, 2f)
                round(14f, 14f, 7f, 7f, 2f)
            }
            Mark.SETTINGS -> {
                // The ring of radius 8 spans 4 to 20, so the ticks from 1 to 4 and from 20 to 23
                // touch it.
                drawCircle(tint, 8f, Offset(12f, 12f), style = stroke); drawCircle(tint, 3f, Offset(12f, 12f), style = stroke)
                line(12f, 1f, 12f, 4f)
                line(12f, 20f, 12f, 23f)
                line(1f, 12f, 4f, 12f)
                line(20f, 12f, 23f, 12f)
            }
            // Both strokes share the vertex (8, 12).
            Mark.BACK -> { line(15f, 5f, 8f, 12f); line(8f, 12f, 15f, 19f) }
            // The handle starts at (15, 15), about 7.07 from the centre (10, 10), just outside the
            // radius-7 lens.
            Mark.SEARCH -> { drawCircle(tint, 7f, Offset(10f, 10f), style = stroke); line(15f, 15f, 21f, 21f) }
            // The pencil body ends at the tip (4, 20). The extra line runs parallel to the 15,5 to
            // 19,9 edge, two units inside it.
            Mark.COMPOSE -> {
                path {
                    moveTo(5f, 15f)
                    lineTo(15f, 5f)
                    lineTo(19f, 9f)
                    lineTo(9f, 19f)
                    lineTo(4f, 20f)
                    close()
                }
                line(13f, 7f, 17f, 11f)
            }
            // Filled dots of radius 1.7 at x = 5, 12 and 19, evenly spaced 7 apart.
            Mark.MORE -> listOf(5f, 12f, 19f).forEach { drawCircle(tint, 1.7f, Offset(it, 12f)) }
            // A trapezoid head whose base sits at y=15. The needle continues from that base down
            // to y=22.
            Mark.PIN -> {
                path {
                    moveTo(8f, 3f)
                    lineTo(16f, 3f)
                    lineTo(15f, 10f)
                    lineTo(19f, 15f)
                    lineTo(5f, 15f)
                    lineTo(9f, 10f)
                    close()
                }
                line(12f, 15f, 12f, 22f)
            }
            // The lid ends at y=9. The box path starts there and is left open, so the lid's lower
            // edge closes its top.
            Mark.ARCHIVE -> {
                round(3f, 4f, 18f, 5f, 1f)
                path { moveTo(5f, 9f); lineTo(5f, 20f); lineTo(19f, 20f); lineTo(19f, 9f) }
                line(10f, 13f, 14f, 13f)
            }
            // The notch point is (12, 17). close() returns to (6, 3).
            Mark.BOOKMARK ->
                path {
                    moveTo(6f, 3f)
                    lineTo(18f, 3f)
                    lineTo(18f, 21f)
                    lineTo(12f, 17f)
                    lineTo(6f, 21f)
                    close()
                }
            // The body is closed back to (3, 3). The centre line starts at the inner notch (6,
            // 12).
            Mark.SEND -> {
                path {
                    moveTo(3f, 3f)
                    lineTo(22f, 12f)
                    lineTo(3f, 21f)
                    lineTo(6f, 12f)
                    close()
                }
                line(6f, 12f, 21f, 12f)
            }
            // Cubic controls at y=0 and y=25 lie off the grid, but the curves peak at 6 − 0.75·6 =
            // 1.5 and 17 + 0.75·8 = 23, so they stay inside it.
            Mark.ATTACH ->
                path {
                    moveTo(9f, 8f)
                    lineTo(9f, 16f)
                    cubicTo(9f, 20f, 15f, 20f, 15f, 16f)
                    lineTo(15f, 6f)
                    cubicTo(15f, 0f, 5f, 0f, 5f, 6f)
                    lineTo(5f, 17f)
                    cubicTo(5f, 25f, 19f, 25f, 19f, 17f)
                    lineTo(19f, 8f)
                }
            // The back sheet is drawn only as an open L, leaving out the part hidden by the front
            // 13×13 sheet.
            Mark.COPY -> {
                round(8f, 8f, 13f, 13f, 2f)
                path { moveTo(16f, 4f); lineTo(4f, 4f); lineTo(4f, 16f) }
            }
            Mark.REPLY -> {
                // The arrowhead and the curled shaft meet at (3, 11). The curl ends at (21, 20).
                path { moveTo(10f, 5f); lineTo(3f, 11f); lineTo(10f, 17f) }
                path { moveTo(3f, 11f); lineTo(13f, 11f); quadraticTo(20f, 11f, 21f, 20f) }
            }
            // The same pencil outline as COMPOSE, slightly longer and without the inner line.
            Mark.EDIT ->
                path {
                    moveTo(4f, 15f)
                    lineTo(15f, 4f)
                    lineTo(20f, 9f)
                    lineTo(9f, 20f)
                    lineTo(3f, 21f)
                    close()
                }
            // The bin path tapers from x 6 and 18 at the top to 7 and 17 at the bottom. It stays
            // open, so the lid line forms its top.
            Mark.DELETE -> {
                line(4f, 6f, 20f, 6f)
                line(9f, 3f, 15f, 3f)
                path { moveTo(6f, 6f); lineTo(7f, 21f); lineTo(17f, 21f); lineTo(18f, 6f) }
                line(10f, 10f, 10f, 17f)
                line(14f, 10f, 14f, 17f)
            }
            // A short stroke and a long stroke meet at (10, 18).
            Mark.CHECK -> { line(4f, 12f, 10f, 18f); line(10f, 18f, 21f, 6f) }
            // The two diagonals cross at (12, 12).
            Mark.CLOSE -> { line(6f, 6f, 18f, 18f); line(6f, 18f, 18f, 6f) }
            Mark.PERSON -> {
                // The head spans y 3 to 11. The shoulder curve peaks at 21 − 0.75·11 = 12.75,
                // leaving a gap below the head.
                drawCircle(tint, 4f, Offset(12f, 7f), style = stroke)
                path { moveTo(4f, 21f); cubicTo(4f, 10f, 20f, 10f, 20f, 21f) }
            }
            // A ring of radius 9 with four filled dots of radius 1.6 inside it.
            Mark.PALETTE -> {
                drawCircle(tint, 9f, Offset(12f, 12f), style = stroke)
                listOf(Offset(8f, 8f), Offset(15f, 7f), Offset(17f, 13f), Offset(8f, 15f)).forEach {
                    drawCircle(tint, 1.6f, it)
                }
            }
            // A 12×20 rounded body with a short bar near its bottom edge.
            Mark.DEVICE -> {
                round(6f, 2f, 12f, 20f, 2f)
                line(10f, 18f, 14f, 18f)
            }
            // The stem runs from y 10 to 17, and a filled dot of radius 1 sits above it at y=6.
            Mark.INFO -> {
                drawCircle(tint, 9f, Offset(12f, 12f), style = stroke)
                line(12f, 10f, 12f, 17f)
                drawCircle(tint, 1f, Offset(12f, 6f))
            }
            // The same four ticks as SETTINGS, but the ring of radius 5 spans 7 to 17, leaving a
            // 3-unit gap before each tick.
            Mark.SUN -> {
                drawCircle(tint, 5f, Offset(12f, 12f), style = stroke)
                line(12f, 1f, 12f, 4f)
                line(12f, 20f, 12f, 23f)
                line(1f, 12f, 4f, 12f)
                line(20f, 12f, 23f, 12f)
            }
            // Three cubics form the crescent. The last one ends back at (18, 3).
            Mark.MOON ->
                path {
                    moveTo(18f, 3f)
                    cubicTo(8f, 1f, 1f, 12f, 7f, 19f)
                    cubicTo(13f, 26f, 23f, 18f, 21f, 13f)
                    cubicTo(12f, 17f, 9f, 7f, 18f, 3f)
                    close()
                }
            Mark.MIC -> {
                // A radius of 4 is half the 8-unit width, so the body is a capsule. The open U
                // cradles it, and a stem and base sit below.
                round(8f, 2f, 8f, 13f, 4f)
                path { moveTo(5f, 10f); lineTo(5f, 12f); cubicTo(5f, 22f, 19f, 22f, 19f, 12f); lineTo(19f, 10f) }
                line(12f, 19f, 12f, 23f)
                line(8f, 23f, 16f, 23f)
            }
            // A filled triangle, since no stroke style is passed.
            Mark.PLAY -> drawPath(Path().apply { moveTo(8f, 4f); lineTo(20f, 12f); lineTo(8f, 20f); close() }, tint)
            // Two filled bars, each 4 units wide, with a 4-unit gap between x=10 and x=14.
            Mark.PAUSE -> {
                drawRoundRect(tint, Offset(6f, 4f), Size(4f, 16f), CornerRadius(1f))
                drawRoundRect(tint, Offset(14f, 4f), Size(4f, 16f), CornerRadius(1f))
            }
            Mark.STOP -> drawRoundRect(tint, Offset(5f, 5f), Size(14f, 14f), CornerRadius(3f))
            // The shackle's cubic controls at y=0 make its top reach y = 6 − 0.75·6 = 1.5. The
            // short line is the keyhole.
            Mark.LOCK -> {
                round(5f, 10f, 14f, 11f, 3f)
                path { moveTo(8f, 10f); lineTo(8f, 6f); cubicTo(8f, 0f, 16f, 0f, 16f, 6f); lineTo(16f, 10f) }
                line(12f, 14f, 12f, 17f)
            }
            Mark.EYE -> {
                // A quadratic peaks halfway to its control point, so the lids reach y = 12 +
                // 0.5·(−14) = 5 and 12 + 0.5·14 = 19.
                path { moveTo(2f, 12f); quadraticTo(12f, -2f, 22f, 12f); quadraticTo(12f, 26f, 2f, 12f); close() }
                drawCircle(tint, 3f, Offset(12f, 12f), style = stroke)
            }
        }
    }
}
