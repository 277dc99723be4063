/*
 * Compose list rows for settings-style screens. They share one layout: a full-width row using
 * theme spacing, a weighted text column with a title and an optional secondary line, and a
 * trailing element pushed to the end by SpaceBetween. The trailing element is a radio icon (with
 * an optional remote avatar before the text), an optional chevron, a hand-drawn switch, or a
 * fixed-width number field. Callers own the selected and checked values and learn of changes
 * through callbacks; only the number field keeps state of its own, its raw text.
 */
package app.brisaria.android.common.design.components.list.items

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.common.compose.RemoteImage

import com.brisaria.app.R

/**
 * The whole row calls onClick. The row never changes selected itself, so the caller must recompose
 * it with the new value. smallIcon picks both the avatar size and the vertical padding: preSmall
 * for the small icon, XS for the medium one.
 */
@Composable
fun RadioListItem(
    title: String,
    subTitle: String? = null,
    imgUrl: String? = null,
    smallIcon: Boolean = true,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Minimum only; rows grow taller when the icon or subtitle needs more height.
    val signalRowHeight = 50.dp

    // clickable comes before padding, so the touch and ripple area covers the padded edges too.
    // The minimum height is applied outside the padding, so it counts the padding as well.
    Row(
        modifier =
            Modifier
                .clickable { onClick() }
                .defaultMinSize(minHeight = signalRowHeight)
                .fillMaxWidth()
                .padding(
                    start = brisariaSpacing.small,
                    top = if (smallIcon) brisariaSpacing.preSmall else brisariaSpacing.XS,
                    end = brisariaSpacing.small,
                    bottom = if (smallIcon) brisariaSpacing.preSmall else brisariaSpacing.XS
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember is keyed on smallIcon, so this modifier is rebuilt when the flag changes and
        // reused by both the remote image and its fallback. Both therefore get the same end
        // padding, size and circular clip.
        val rememberImageModifier = remember(smallIcon) {
            // With smallIcon true the avatar is 24dp (ICON_SIZE_SMALL); with false it is 56dp
            // (ICON_SIZE_MEDIUM).
            Modifier
                .padding(end = brisariaSpacing.small)
                .size(if (smallIcon) ICON_SIZE_SMALL else ICON_SIZE_MEDIUM)
                .clip(brisariaShapes.circleShape)
        }
        // With no imgUrl, neither the image nor the placeholder is drawn, and the text starts at
        // the row's start padding.
        imgUrl?.let {
            // The fallback avatar is passed as errorContent and reuses the same modifier, so it
            // takes the same circle and size as the remote image.
            RemoteImage(
                imageUrl = it,
                modifier = rememberImageModifier,
                errorContent = {
                    Image(
                        painter = painterResource(id = R.drawable.ic_empty_avatar),
                        contentDescription = "Default icon",
                        modifier = rememberImageModifier,
                        contentScale = ContentScale.Fit
                    )
                }
            )
        }
        // weight(1f, false) caps the column at the width left after the avatar and radio icon, so
        // long text wraps instead of pushing the icon off the row. The texts use fillMaxWidth, so
        // in practice the column takes that whole remaining width.
        Column(
            modifier = Modifier.weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.bodyLarge
            )

            subTitle?.let {
                Text(
                    text = subTitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidRegular
                )
            }
        }
        // Both states are tinted with the primary color, so selected and unselected differ only by
        // drawable shape. The content description still names the state for accessibility.
        Image(
            painter = painterResource(
                if (selected) {
                    R.drawable.ic_radio_button_selected
                } else R.drawable.ic_radio_button_unselected
            ),
            contentDescription =
                "Radio list item ${if (selected) "selected" else "unselected"}",
            modifier = Modifier
                .padding(start = brisariaSpacing.small)
                .size(20.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
        )
    }
}

/**
 * Same row structure as RadioListItem, but with no minimum height and a fixed preSmall vertical
 * padding. onClick is the only output.
 */
@Composable
fun ActionableListItem(
    title: String,
    details: String? = null,
    showArrow: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier =
            Modifier
                .clickable { onClick() }
                .fillMaxWidth()
                .padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.preSmall
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unlike RadioListItem, the texts here do not fill the width, so the column wraps its
        // content. SpaceBetween still keeps the chevron at the far end.
        Column(
            modifier = Modifier.weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.bodyLarge
            )

            details?.let {
                Text(
                    text = details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidRegular
                )
            }
        }
        // With showArrow false the row holds only the text column, which sits at the start.
        if (showArrow) {
            Image(
                painter = painterResource(
                    R.drawable.ic_chevron_right_pano
                ),
                contentDescription =
                    "Navigate to setting $title",
                modifier = Modifier
                    .padding(start = brisariaSpacing.small)
                    .size(16.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * checked is taken as a State and read through .value inside composition, so this row recomposes
 * when that state changes. A click anywhere on the row sends the negated current value; the switch
 * drawing has no click handler of its own.
 */
@Composable
fun SwitchableListItem(
    title: String,
    details: String? = null,
    checked: State<Boolean>,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier =
            Modifier
                .clickable { onCheckedChange(!checked.value) }
                .fillMaxWidth()
                .padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.preSmall
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The end padding keeps wrapped text from touching the switch track.
        Column(
            modifier = Modifier
                .padding(end = brisariaSpacing.small)
                .weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.bodyLarge
            )

            details?.let {
                Text(
                    text = details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidRegular
                )
            }
        }

        // custom switch: track and thumb drawn as Spacers inside a Box,
        // the thumb is aligned to the end when checked and to the start otherwise
        Box(
            contentAlignment =
                if (checked.value) {
                    // Aligning the Box content moves the thumb to the track's end when checked.
                    Alignment.CenterEnd
                } else {
                    // Unchecked places the thumb at the track's start.
                    Alignment.CenterStart
                }
        ) {
            // track
            Spacer(
                modifier = Modifier
                    .width(52.dp)
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .then(
                        if (checked.value) {
                            // Checked track is a solid primary fill with no border.
                            Modifier
                                .background(MaterialTheme.colorScheme.primary)
                        } else {
                            // Unchecked track has a 2dp outline over a surfaceVariant fill. The
                            // border modifier is outermost, so it is drawn over the background
                            // rather than hidden by it.
                            Modifier
                                .border(
                                    2.dp,
                                    MaterialTheme.colorScheme.outline,
                                    RoundedCornerShape(16.dp)
                                )
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                        }
                    )
            )
            // thumb
            Spacer(
                modifier = Modifier
                    .then(
                        if (checked.value) {
                            // Checked thumb is a 24dp onPrimary circle, inset by XXS padding from
                            // the 52x32dp track's end.
                            Modifier
                                .padding(brisariaSpacing.XXS)
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                        } else {
                            // Unchecked thumb is a smaller 16dp outline-colored circle with the
                            // larger XS inset. The thumb grows and changes color as well as
                            // moving, and the change is not animated.
                            Modifier
                                .padding(brisariaSpacing.XS)
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(
                                    color = MaterialTheme.colorScheme.outline
                                )
                        }
                    )
            )
        }
    }
}

/**
 * The default validator is remembered at the call site and accepts only values of zero or more.
 * The row itself is not clickable; input happens only through the text field.
 */
@Composable
fun EditableNumberListItem(
    title: String,
    details: String? = null,
    initialValue: Int = 0,
    validator: (Int) -> Boolean = remember { { value: Int -> value >= 0 } },
    onValueChange: (Int) -> Unit
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.preSmall
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .padding(end = brisariaSpacing.small)
                .weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.bodyLarge
            )

            details?.let {
                Text(
                    text = details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidRegular
                )
            }
        }
        // Keyed on nothing, so initialValue is read only on first composition. Later changes to
        // initialValue do not reset the field. The state holds the raw typed string, not the
        // number.
        val text = remember { mutableStateOf(initialValue.toString()) }
        // Every edit is shown as typed, but onValueChange fires only for text that parses as an
        // Int and passes validator. For example, "12" sends 12. "-3" parses, but the default
        // validator rejects it, so the field shows -3 and nothing is sent. "1a", or a value past
        // Int range such as "9999999999", makes toIntOrNull return null, so nothing is sent and
        // the caller keeps its last valid value.
        TextField(
            value = text.value,
            onValueChange = {
                text.value = it
                it.toIntOrNull()?.let { value ->
                    if (validator(value)) {
                        onValueChange(value)
                    }
                }
            },
            modifier =
                Modifier
                    .wrapContentHeight()
                    .widthIn(min = 100.dp, max = 100.dp),
            singleLine = true
        )
    }
}

/**
 * Avatar diameters used by RadioListItem's image modifier, chosen by smallIcon.
 */
private val ICON_SIZE_SMALL = 24.dp
private val ICON_SIZE_MEDIUM = 56.dp
