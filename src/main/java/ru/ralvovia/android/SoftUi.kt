/*
 * Supplies the app's shared Compose pieces: a themed color lookup, stroke-drawn icons, an icon
 * button, a text field and a full-width primary button. Colors come from a composition local that
 * must be provided higher in the tree. Palette reads that local, and the field and button take
 * their accent, subtle, fieldLine, turquoise and navy colors from it. SoftIcon draws every glyph
 * on a 24-unit grid scaled to its canvas, and both SoftIconAction and SoftField reuse it, while
 * SoftField keeps its own focus flag to style its border.
 */
package ru.ralvovia.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The default factory throws, so any read with no provider above it fails with "Missing Ralvovia
 * theme". Being static, a change in the provided value recomposes everything under the provider
 * instead of tracking individual reads.
 */
val LocalRalvoviaColors = staticCompositionLocalOf<RalvoviaColors> {
    error("Missing Ralvovia theme")
}

/**
 * The getter is composable, so it can only be read during composition, and it returns the nearest
 * provided colors.
 */
val Palette: RalvoviaColors
    @Composable get() = LocalRalvoviaColors.current

@Composable
internal fun SoftIcon(
    glyph: SoftGlyph,
    color: Color = MaterialTheme.colorScheme.onSurface,
    size: Int = 22
) {
    Canvas(modifier = Modifier.size(size.dp)) {
        // Glyph coordinates are given on a 24x24 grid scaled to the canvas width.
        val unit = this.size.width / 24f
        // Both unit and stroke scale with the canvas, so every glyph keeps its proportions at any
        // size. For example, a 24 px wide canvas gives unit 1 and a 1.85 px stroke, and a 48 px
        // canvas doubles both.
        val stroke = unit * 1.85f

        fun line(x: Float, y: Float, endX: Float, endY: Float) {
            drawLine(
                color = color,
                start = Offset(x * unit, y * unit),
                end = Offset(endX * unit, endY * unit),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }

        // Reads the arguments as x,y pairs: the first pair moves the pen and each later pair draws
        // a segment to it. Callers therefore pass an even count of at least two values. Round
        // joins keep the corners soft where segments meet.
        fun path(vararg coordinates: Float) {
            val shape = Path().apply {
                moveTo(coordinates[0] * unit, coordinates[1] * unit)
                var index = 2
                while (index < coordinates.size) {
                    lineTo(coordinates[index] * unit, coordinates[index + 1] * unit)
                    index += 2
                }
            }
            drawPath(
                path = shape,
                color = color,
                style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }

        when (glyph) {
            SoftGlyph.Back -> {
                // Draws the arrowhead as one bent stroke through (12,19), (5,12) and (12,5), then
                // the shaft from its tip across to x 20.
                path(12f, 19f, 5f, 12f, 12f, 5f)
                line(5f, 12f, 20f, 12f)
            }
            SoftGlyph.Search -> {
                // The lens is centred at (10.5,10.5) with radius 6.5. The handle starts at
                // (16,16), about 7.8 units from that centre, which leaves a small gap beyond the
                // rim.
                drawCircle(
                    color = color,
                    radius = unit * 6.5f,
                    center = Offset(unit * 10.5f, unit * 10.5f),
                    style = Stroke(stroke)
                )
                line(16f, 16f, 21f, 21f)
            }
            SoftGlyph.Hash -> {
                line(4f, 9f, 21f, 9f)
                line(3f, 15f, 20f, 15f)
                line(10f, 3f, 8f, 21f)
                line(16f, 3f, 14f, 21f)
            }
            SoftGlyph.Pin -> {
                // The last pair repeats the start point (16,3), so the stroked pin head is a
                // closed outline. The extra line then draws the needle down to (4,20).
                path(16f, 3f, 21f, 8f, 17f, 9f, 14f, 12f, 14f, 16f, 8f, 10f, 12f, 10f, 15f, 7f, 16f, 3f)
                line(11f, 13f, 4f, 20f)
            }
            SoftGlyph.Mail -> {
                // The envelope body spans from (3,5) to (21,19), since its 18 by 14 size is added
                // to the top-left corner. The path after it draws the flap as a V meeting at
                // (12,13).
                drawRoundRect(
                    color = color,
                    topLeft = Offset(3f * unit, 5f * unit),
                    size = Size(18f * unit, 14f * unit),
                    cornerRadius = CornerRadius(2f * unit),
                    style = Stroke(stroke)
                )
                path(4f, 7f, 12f, 13f, 20f, 7f)
            }
            SoftGlyph.Check -> path(5f, 12f, 9f, 16f, 19f, 6f)
            SoftGlyph.Down -> path(6f, 9f, 12f, 15f, 18f, 9f)
            SoftGlyph.Send -> {
                // Ends back at (22,2) to close the paper-plane outline. The line from (11,13) to
                // the nose draws the inner fold.
                path(22f, 2f, 15f, 22f, 11f, 13f, 2f, 9f, 22f, 2f)
                line(11f, 13f, 22f, 2f)
            }
            SoftGlyph.Logout -> {
                path(9f, 21f, 4f, 21f, 4f, 3f, 9f, 3f)
                line(8f, 12f, 21f, 12f)
                path(16f, 7f, 21f, 12f, 16f, 17f)
            }
        }
    }
}

@Composable
internal fun SoftIconAction(
    glyph: SoftGlyph,
    label: String,
    enabled: Boolean = true,
    action: () -> Unit
) {
    // A fixed 48 dp box gives a uniform touch target. The label becomes the content description
    // because the canvas-drawn icon exposes no text of its own.
    IconButton(
        onClick = action,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = label },
        enabled = enabled
    ) {
        SoftIcon(
            glyph = glyph,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
internal fun SoftField(
    value: String,
    change: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    transformation: VisualTransformation = VisualTransformation.None,
    lines: Int = 1,
    search: Boolean = false
) {
    val palette = Palette
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    // Kept per call site and updated by onFocusChanged. The decoration reads it to draw a 2 dp
    // accent border while focused and a 1 dp fieldLine border otherwise.
    var focused by remember { mutableStateOf(false) }
    // lines drives both limits: a value of 1 makes the field single-line, and a larger value
    // allows wrapping up to that many lines.
    BasicTextField(
        value = value,
        onValueChange = change,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics { contentDescription = label },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
        keyboardOptions = keyboard,
        singleLine = lines == 1,
        maxLines = lines,
        visualTransformation = transformation,
        cursorBrush = SolidColor(palette.accent),
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(palette.subtle, shape)
                    .border(
                        width = if (focused) 2.dp else 1.dp,
                        color = if (focused) palette.accent else palette.fieldLine,
                        shape = shape
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // When search is set, a 17-size magnifier sits before the text, separated from it
                // by the row's 8 dp spacing.
                if (search) {
                    SoftIcon(SoftGlyph.Search, colors.onSurfaceVariant, 17)
                }
                // weight(1f) gives the text area all the width left after the optional icon.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The label acts as a placeholder only while value is empty. It is composed
                    // before field() in the same Box, so the input draws on top of it, and it
                    // disappears once the first character arrives.
                    if (value.isEmpty()) {
                        Text(
                            text = label,
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    field()
                }
            }
        }
    )
}

@Composable
internal fun SoftPrimary(label: String, enabled: Boolean, onClick: () -> Unit) {
    val palette = Palette
    // While enabled, the button is turquoise with navy content. The 1 dp border is accent only on
    // a light palette and is transparent otherwise, so the button keeps the same size in every
    // state.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.turquoise,
            contentColor = palette.navy,
            disabledContainerColor = palette.subtle,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        border = BorderStroke(
            1.dp,
            if (enabled && !palette.dark) palette.accent else Color.Transparent
        )
    ) {
        Text(label)
    }
}
