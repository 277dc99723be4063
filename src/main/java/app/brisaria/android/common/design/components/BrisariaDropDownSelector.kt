/*
 * Renders a read-only outlined field that opens a list of items when pressed, with each menu row
 * sized to match the field. The public composable keeps the open or closed flag in remembered
 * state. Press releases from the field's interaction source set that flag, and a menu click or a
 * dismissal clears it. The private layout helper measures the field first with SubcomposeLayout,
 * then composes the menu with the field's width and height in Dp. Both slots are placed at the
 * same origin, and the reported size comes from the field alone.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.filter

/**
 * Read-only field showing the selected item's text, else the label, else an empty string.
 * The shown text changes only when the caller passes a new selectedOption; picking an entry just
 * calls onOptionSelected and closes the menu.
 */
@Composable
fun <C> BrisariaDropDownSelector(
    modifier: Modifier = Modifier,
    label: String? = null,
    selectedOption: BrisariaDropDownSelectorItem<C>? = null,
    options: List<BrisariaDropDownSelectorItem<C>>,
    onOptionSelected: (BrisariaDropDownSelectorItem<C>) -> Unit
) {
    // Survives recomposition and starts closed; it drives both the arrow icon and the menu's
    // expanded flag.
    val expanded = remember { mutableStateOf(false) }

    // The same instance is passed to the text field, so the effect below observes that field's
    // presses; remembering it keeps the effect's key stable so it is not relaunched on each
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The text field is read-only, so a press on it is what opens the menu
    LaunchedEffect(interactionSource) {
        // Only Release opens the menu, so a press that is cancelled does not; setting true while
        // already open changes nothing.
        interactionSource.interactions
            .filter { it is PressInteraction.Release }
            .collect { expanded.value = true }
    }

    // The caller's modifier sizes this outer box, which bounds the constraints the stack below
    // receives.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The field slot is measured first and its size flows into the menu slot.
        DropdownMenuStack(
            textField = {
                val fieldModifier = Modifier.fillMaxWidth()
                val displayText = selectedOption?.title ?: label ?: ""
                val colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                )
                OutlinedTextField(
                    modifier = fieldModifier,
                    value = displayText,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = {
                        Icon(
                            imageVector = if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null
                        )
                    },
                    minLines = 1,
                    interactionSource = interactionSource,
                    colors = colors
                )
            },
            dropdownMenu = { boxWidth, itemHeight ->
                Box(contentAlignment = Alignment.TopStart) {
                    // Dismissing the menu closes it without calling onOptionSelected.
                    DropdownMenu(
                        expanded = expanded.value,
                        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                        onDismissRequest = { expanded.value = false }
                    ) {
                        // An empty list gives an open menu with no rows. Every row takes the
                        // field's size, so a 320dp by 56dp field gives 320dp by 56dp rows.
                        options.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.title) },
                                onClick = {
                                    onOptionSelected(item)
                                    expanded.value = false
                                },
                                modifier = Modifier
                                    .width(boxWidth)
                                    .height(itemHeight)
                            )
                        }
                    }
                }
            }
        )
    }
}

// Sizes the dropdown slot from the measured text field (width, height)
@Composable
private fun DropdownMenuStack(
    textField: @Composable () -> Unit,
    dropdownMenu: @Composable (Dp, Dp) -> Unit
) {
    // Subcomposition lets the menu's content depend on a size known only after the field is
    // measured in the same pass; first() would throw if a slot emitted nothing.
    SubcomposeLayout { constraints ->
        val textFieldPlaceable = subcompose(DropdownMenuSlot.TEXT_FIELD, textField)
            .first()
            .measure(constraints)
        // A distinct slot key keeps the menu's composition separate from the field's.
        val dropdownPlaceable = subcompose(DropdownMenuSlot.DROPDOWN) {
            // Pixel sizes are converted to Dp with this layout's density.
            dropdownMenu(textFieldPlaceable.width.toDp(), textFieldPlaceable.height.toDp())
        }.first().measure(constraints)
        // The size is the field's alone, so the menu slot never makes the stack larger.
        layout(
            width = textFieldPlaceable.width,
            height = textFieldPlaceable.height,
        ) {
            textFieldPlaceable.placeRelative(0, 0)
            // Placing the menu slot at the field's top-left anchors the popup to the field.
            dropdownPlaceable.placeRelative(0, 0)
        }
    }
}
