package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The retro primitive set: bordered tables and panels, bracketed link-style
 * buttons, labels, fields and table cells.
 *
 * Everything paints with the current [Palette] from [Rk].
 */

// ── borders ─────────────────────────────────────────────────────────────────

/** A Motif-ish 3D border using the palette's light and dark edges. */
fun Modifier.edge(p: Palette, sunk: Boolean): Modifier = this.drawBehind {
    val w = 1.dp.toPx()
    val tl = if (sunk) p.borderDark else p.borderLight
    val br = if (sunk) p.borderLight else p.borderDark
    // Bottom and right are drawn last, so the top-right and bottom-left corner pixels take the
    // bottom-right colour. Swapping the two colours for sunk turns a raised bevel into a sunken
    // one.
    drawRect(tl, Offset.Zero, Size(size.width, w))                     // top
    drawRect(tl, Offset.Zero, Size(w, size.height))                    // left
    drawRect(br, Offset(0f, size.height - w), Size(size.width, w))     // bottom
    drawRect(br, Offset(size.width - w, 0f), Size(w, size.height))     // right
}

/** A dashed outline in the focus colour, for keyboard focus. */
fun Modifier.focusRing(focused: Boolean, color: Color): Modifier = if (!focused) this
else this.drawBehind {
    // Dashes and gaps are both 2dp. When not focused the modifier is returned unchanged, so
    // nothing is drawn.
    val w = 1.dp.toPx()
    drawRect(
        color,
        style = Stroke(w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx()))),
    )
}

fun Modifier.outline(c: Color, width: Dp = 1.dp): Modifier = this.border(width, c)

// ── containers ──────────────────────────────────────────────────────────────

/** A raised, bordered block of rows spaced 2dp apart, with a little margin. */
@Composable
fun Table(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val p = Rk.c
    // The 3dp padding comes after the raised edge, so rows sit inside the bevel.
    Column(
        modifier
            .edge(p, sunk = false)
            .padding(3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/**
 * A panel with a sunken border; [sunken] also fills it with the field colour.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    sunken: Boolean = false,
    padding: PaddingValues = PaddingValues(8.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = Rk.c
    // The background comes before the edge, so the field colour fills under the bevel. Padding
    // comes last, so content sits inside the border.
    Column(
        modifier
            .then(if (sunken) Modifier.background(p.field) else Modifier)
            .edge(p, sunk = true)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

/**
 * A framed group box: a centred title strip above a bordered body, both
 * inside a [Table].
 */
@Composable
fun GroupBox(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Title strip and body are both sunken inside the raised Table, giving a carved-in look.
    Table(modifier) {
        // Title strip with its own sunken border.
        Box(
            Modifier
                .fillMaxWidth()
                .edge(Rk.c, sunk = true)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(title, style = Rk.t.heading.copy(color = Rk.c.heading))
        }
        Column(
            Modifier
                .fillMaxWidth()
                .edge(Rk.c, sunk = true)
                .padding(8.dp),
            content = content,
        )
    }
}

// ── buttons ─────────────────────────────────────────────────────────────────

/**
 * A button that *is* a label: `[text]` drawn as an underlined link in the
 * palette's link colour, turning to the accent colour on hover. A selected
 * button is shown in the accent colour and a disabled one in dim ink, both
 * without underline.
 */
@Composable
fun RetroButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    description: String? = null,
    style: TextStyle? = null,
) {
    val p = Rk.c
    // One interaction source feeds both hover and focus, and clickable reports into it.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()

    val base = style ?: Rk.t.body
    // Disabled is checked first, so a disabled button never shows as selected. Only the plain
    // enabled state is underlined and reacts to hover.
    val textSpan = when {
        !enabled -> SpanStyle(color = p.inkDim)
        selected -> SpanStyle(color = p.accent)
        else -> SpanStyle(color = if (hovered) p.accent else p.link, textDecoration = TextDecoration.Underline)
    }
    // Brackets stay dim in every state; only the text between them changes colour.
    val bracket = SpanStyle(color = p.inkDim)
    val label = buildAnnotatedString {
        withStyle(bracket) { append("[") }
        withStyle(textSpan) { append(text) }
        withStyle(bracket) { append("]") }
    }

    // The focus ring comes before clickable and padding, so it outlines the whole padded label.
    // Putting padding last makes the padding part of the click target.
    BasicText(
        text = label,
        modifier = modifier
            .focusRing(focused, p.accent)
            .clickable(
                interactionSource = source,
                indication = null,          // no ripple
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                if (description != null) contentDescription = description
                this.selected = selected
            }
            .padding(horizontal = 2.dp, vertical = 4.dp),
        style = base,
        maxLines = 1,
    )
}

/**
 * A wrapping row of tab buttons separated by middots; the selected one is
 * shown in the accent colour.
 */
@Composable
fun <T> Tabs(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
) {
    FlowRow(modifier, verticalArrangement = Arrangement.Center) {
        items.forEachIndexed { i, item ->
            if (i > 0) {
                // The separator only goes between items, never before the first. Its 4dp vertical
                // padding matches RetroButton's, so the dots line up with the labels.
                BasicText(" · ", modifier = Modifier.padding(vertical = 4.dp),
                    style = (style ?: Rk.t.body).copy(color = Rk.c.inkDim))
            }
            // Selection is decided by equality, so duplicate items that are equal all show as
            // selected.
            RetroButton(label(item), { onSelect(item) }, selected = item == selected, style = style)
        }
    }
}

// ── labels and fields ───────────────────────────────────────────────────────

/** A label: text in one of the palette's inks (default main ink). */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    style: TextStyle? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // A null colour falls back to the main ink.
    BasicText(
        text,
        modifier = modifier,
        style = (style ?: Rk.t.body).copy(color = color ?: Rk.c.ink),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** A label built from an [AnnotatedString] (per-span colours, bold/dim runs). */
@Composable
fun Label(text: AnnotatedString, modifier: Modifier = Modifier, style: TextStyle? = null) {
    // Ink is only the base colour; colours set on spans override it.
    BasicText(
        text,
        modifier = modifier,
        style = (style ?: Rk.t.body).copy(color = Rk.c.ink),
    )
}

/** A heading label in the palette's heading ink. */
@Composable
fun Heading(text: String, modifier: Modifier = Modifier) {
    // The heading is 1.2× the heading font size, e.g. 15sp becomes 18sp.
    BasicText(
        text,
        modifier = modifier.padding(bottom = 4.dp),
        style = Rk.t.heading.copy(color = Rk.c.heading, fontSize = Rk.t.heading.fontSize * 1.2f),
    )
}

/**
 * A text entry with retro chrome: field colour, sunken 3D border and an
 * accent caret, with an optional placeholder shown while empty.
 */
@Composable
fun RetroField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    style: TextStyle? = null,
    singleLine: Boolean = true,
    onSubmit: (() -> Unit)? = null,
    description: String? = null,
) {
    val p = Rk.c
    val st = (style ?: Rk.t.body).copy(color = p.ink)
    // The keyboard offers Done only when onSubmit is given.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = st,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        cursorBrush = SolidColor(p.accent),
        modifier = modifier
            .background(p.field)
            .edge(p, sunk = true)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .semantics { if (description != null) contentDescription = description },
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn first and the text field on top. It disappears as soon
                // as value is non-empty.
                if (value.isEmpty()) {
                    BasicText(placeholder, style = st.copy(color = p.inkDim))
                }
                inner()
            }
        },
    )
}

/**
 * A single-line secret entry that accepts letters only and upper-cases them.
 * Every letter is shown as `•`, except the one just typed, which stays
 * readable for a moment.
 */
@Composable
fun SecretField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
    onSubmit: (() -> Unit)? = null,
    description: String? = null,
) {
    val p = Rk.c
    val st = (style ?: Rk.t.mono).copy(color = p.ink)

    // The index of the one letter currently shown in the clear, or -1. It is
    // hidden again shortly after being revealed.
    var reveal by remember { mutableIntStateOf(-1) }
    // Keyed on both reveal and the text, so every edit restarts the 900 ms timer and the newest
    // letter stays readable for 900 ms after the last keystroke. With reveal at -1 the effect does
    // nothing.
    LaunchedEffect(reveal, value.text) {
        if (reveal >= 0) {
            delay(900)
            reveal = -1
        }
    }

    BasicTextField(
        value = value,
        onValueChange = { next ->
            // Edits that leave anything other than letters are discarded.
            if (next.text.all(Char::isLetter)) {
                // A single inserted character is revealed; any other change
                // of the text hides everything.
                val inserted = next.text.length == value.text.length + 1
                // The caret sits just after an inserted letter, so it is revealed at
                // selection.start - 1: typing C after "AB" puts the caret at 3 and shows index 2.
                // Any change of two or more characters hides everything; a move of the caret alone
                // keeps the current reveal.
                reveal = when {
                    inserted -> next.selection.start - 1
                    next.text != value.text -> -1
                    else -> reveal
                }
                // Upper-casing happens after the letter check, so the caller only ever receives
                // upper-cased letters.
                onValueChange(next.copy(text = next.text.uppercase()))
            }
        },
        textStyle = st,
        singleLine = true,
        visualTransformation = VisualTransformation { raw ->
            val shown = raw.text.mapIndexed { i, c -> if (i == reveal) c else '•' }.joinToString("")
            // Identity mapping holds because the shown string has exactly one character for each
            // raw character.
            TransformedText(
                AnnotatedString(shown),
                OffsetMapping.Identity,
            )
        },
        keyboardOptions = KeyboardOptions(
            imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        cursorBrush = SolidColor(p.accent),
        modifier = modifier
            .background(p.field)
            .edge(p, sunk = true)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .semantics { if (description != null) contentDescription = description },
    )
}

/** A checkbox in the palette's terms: bracketed tick, label beside it. */
@Composable
fun Checkbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val p = Rk.c
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // The checkbox is controlled: a click only reports !checked, and the parent has to pass the
    // new value back in.
    Row(
        modifier
            .focusRing(focused, p.accent)
            .clickable(interactionSource = source, indication = null, role = Role.Checkbox, onClick = { onChange(!checked) })
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mono keeps "[x] " and "[ ] " the same width, so the label does not shift when toggled.
        BasicText(
            if (checked) "[x] " else "[ ] ",
            style = Rk.t.mono.copy(color = if (checked) p.accent else p.inkDim),
        )
        Label(label)
    }
}

// ── table rows ──────────────────────────────────────────────────────────────

/** A bold, centred header cell taking [weight] of its row. */
@Composable
fun RowScope.HeaderCell(text: String, weight: Float, modifier: Modifier = Modifier) {
    // Padding before the edge leaves a 2dp gap outside each bevel, separating neighbouring cells.
    Box(
        modifier
            .weight(weight)
            .padding(end = 2.dp)
            .edge(Rk.c, sunk = true)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text,
            style = Rk.t.label.copy(color = Rk.c.heading, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
    }
}

/**
 * A single-line table cell taking [weight] of its row. Without a [style] it
 * uses the mono face, right-aligned.
 */
@Composable
fun RowScope.Cell(text: String, weight: Float, color: Color? = null, style: TextStyle? = null, modifier: Modifier = Modifier) {
    Box(
        modifier
            .weight(weight)
            .padding(top = 2.dp, end = 2.dp)
            .edge(Rk.c, sunk = true)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        // TextAlign.End applies only when no style is given. A caller-supplied style is always
        // left-aligned.
        BasicText(
            text,
            modifier = Modifier.fillMaxWidth(),
            style = (style ?: Rk.t.mono).copy(color = color ?: Rk.c.ink,
                textAlign = if (style == null) TextAlign.End else TextAlign.Start),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ── rules and misc ──────────────────────────────────────────────────────────

@Composable
fun Hr(modifier: Modifier = Modifier) {
    // A 2dp-tall sunken edge is 1dp dark over 1dp light, which reads as an engraved groove.
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp).height(2.dp).edge(Rk.c, sunk = true))
}

@Composable
fun Gap(h: Dp = 8.dp) = Spacer(Modifier.height(h))
