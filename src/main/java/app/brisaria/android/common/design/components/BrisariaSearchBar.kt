/*
 * Compose search UI driven by a shared MutableState<BrisariaSearchBarState> that holds a query
 * string and an isSearchActive flag. The compact BrisariaSearchBar discards typing and, on click
 * or focus, only sets the flag to true. While the flag is true, BrisariaSearchFullScreen fills the
 * screen with an editable field that writes each edit back into the query, calls onSearch on every
 * query change, and lists results or a no-results view. The full-screen field keeps its own
 * TextFieldValue so the cursor position survives, and an effect copies outside query changes into
 * it. When both composables receive the same state, clicking the compact bar opens the full-screen
 * view.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.icons.brisariaIcons
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.common.logger.BrisariaLogger
import com.brisaria.app.R
import kotlinx.coroutines.delay

/**
 * Used only in the log line written when focusing the full-screen field fails twice.
 */
private const val TAG = "BrisariaSearchBar"

/**
 * A search bar that marks the search as active when it is clicked or focused.
 *
 * @param searchBarState A mutable state holding the current state of the search bar.
 * @param placeholder A placeholder text shown when the search bar is empty.
 * @param isElevated A boolean value indicating whether the search bar should be displayed with elevation or not.
 */
@Composable
fun BrisariaSearchBar(
    searchBarState: MutableState<BrisariaSearchBarState>,
    placeholder: String? = null,
    isElevated: Boolean = false,
) {
    // The same colour serves as both the focused and unfocused container, so the bar's fill does
    // not change when it gains focus.
    val searchBarColor = MaterialTheme.colorScheme.surfaceContainerHighest
    Column(modifier = Modifier.wrapContentSize().background(Color.Transparent)) {
        // The field shows whatever the state holds. Its onValueChange is empty, so keystrokes here
        // never change the query; only the clear icon below and outside writers do.
        val query = searchBarState.value.query
        val extraShapeSmall = brisariaShapes.extraSmall
        // Padding comes before the shadow in the chain, so the shadow is drawn inside the padded
        // area with the extraSmall shape, not at the outer edge.
        val paddingModifier = Modifier
            .padding(brisariaSpacing.small)
            .zIndex(brisariaDrawingOrder.card8)
            .fillMaxWidth()
        // An empty Modifier keeps the chain unchanged when no elevation is wanted.
        val elevationModifier = if (isElevated) {
            Modifier.shadow(brisariaElevation.card8, extraShapeSmall)
        } else {
            Modifier
        }
        // Both a click and a focus gain set isSearchActive, so focus that arrives without a tap
        // also opens search. copy keeps the current query.
        val modifier =
            paddingModifier.then(elevationModifier)
                .clickable(onClick = { searchBarState.value = searchBarState.value.copy(isSearchActive = true) })
                .onFocusChanged { focusChange -> if (focusChange.isFocused) searchBarState.value = searchBarState.value.copy(isSearchActive = true) }
        val focusedBorderColor = MaterialTheme.colorScheme.outline
        // When elevated, the unfocused border is transparent and the shadow alone outlines the
        // bar. Otherwise outlineVariant draws a visible edge.
        val unfocusedBorderColor = if (isElevated) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.outlineVariant
        }
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = searchBarColor,
            unfocusedContainerColor = searchBarColor,
            focusedBorderColor = focusedBorderColor,
            unfocusedBorderColor = unfocusedBorderColor,
        )
        // The placeholder applies 0.62 alpha both to its colour and as a layer, so it renders at
        // about 0.38 opacity (0.62 × 0.62).
        OutlinedTextField(
            onValueChange = {},
            value = query,
            modifier = modifier,
            placeholder = {
                Text(
                    text = placeholder ?: "",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                    modifier = Modifier.alpha(0.62f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = refTypography.bodyLargeRegular,
                )
            },
            leadingIcon = {
                SearchIconComponent()
            },
            trailingIcon = {
                if (searchBarState.value.query.isNotEmpty()) {
                    // Shown only for a non-empty query. The click resets the query to "" and
                    // leaves isSearchActive as it is. Because clickable comes before padding, the
                    // touch area is the 20dp glyph plus the small spacing on each side.
                    Icon(
                        painter = painterResource(R.drawable.ic_text_clear),
                        contentDescription = "Clear the search field button",
                        modifier = Modifier
                            .clickable(onClick = { searchBarState.value = searchBarState.value.copy(query = "") })
                            .padding(brisariaSpacing.small)
                            .size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            },
            shape = extraShapeSmall,
            singleLine = true,
            colors = textFieldColors,
        )
    }
}

/**
 * Composable for the search bar in full screen mode.
 *
 * @param C Type of the context associated with the searched element
 * @param searchBarState State of the search bar, defining whether it is active and its query
 * @param placeholder Optional placeholder text for the search bar
 * @param onSearch Callback triggered when the search query is updated
 * @param searchItems List of search results to display
 * @param onResultSelected Callback triggered when a search result is selected
 * @param noResultsView UI to display when no search results are available
 */
@Composable
fun <C> BrisariaSearchFullScreen(
    searchBarState: MutableState<BrisariaSearchBarState>,
    searchItems: List<BrisariaSearchItem<C>>?,
    placeholder: String? = null,
    onSearch: (String) -> Unit,
    onResultSelected: (BrisariaSearchItem<C>) -> Unit,
    noResultsView: @Composable () -> Unit = {
        NoSearchResults()
    },
) {
    // Remembered without keys, so it is seeded once with the query at first composition and a
    // cursor at position 0. Later query changes reach it only through the effect below.
    val textFieldValueState: MutableState<TextFieldValue> = remember {
        mutableStateOf(
            TextFieldValue(
                searchBarState.value.query,
                TextRange.Zero,
            ),
        )
    }
    // Re-runs whenever the query changes. If the change came from this field's own typing, the
    // texts already match and nothing happens, so the user's cursor is kept. If the query was set
    // elsewhere, for example to "cafe" while the field holds "", the text becomes "cafe" and the
    // cursor moves to 4, the end.
    LaunchedEffect(searchBarState.value.query) {
        if (searchBarState.value.query != textFieldValueState.value.text) {
            textFieldValueState.value = textFieldValueState.value.copy(
                text = searchBarState.value.query,
                selection = TextRange(searchBarState.value.query.length),
            )
        }
    }

    // Lets the back icon drop focus before search is closed.
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester is attached to the field and used by the focus effect at
    // the end.
    val focusRequester = remember { FocusRequester() }

    // Nothing below is composed while search is inactive, so the field and its focusRequester
    // exist only in this branch.
    if (searchBarState.value.isSearchActive) {
        // Matches the column background so the field blends into the full-screen surface.
        val searchBarColor = MaterialTheme.colorScheme.surfaceContainer
        // Calls onSearch on entering active mode, even with an empty query, and again on every
        // later query change, with no debounce. Leaving and re-entering active mode runs it again
        // because the effect re-enters composition.
        LaunchedEffect(key1 = searchBarState.value.query) {
            onSearch(searchBarState.value.query)
        }
        // The background is applied before statusBarsPadding, so the colour extends behind the
        // status bar while the content starts below it.
        Column(modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .statusBarsPadding()
        ) {
            val extraShapeSmall = brisariaShapes.extraSmall
            // Attaching the requester here is what the focus effect at the end relies on to focus
            // the field.
            val paddingModifier = Modifier
                .padding(brisariaSpacing.small)
                .zIndex(brisariaDrawingOrder.card8)
                .fillMaxWidth()
                .focusRequester(focusRequester)
            val focusedBorderColor = MaterialTheme.colorScheme.outline
            // Unlike the compact bar, the borders here do not depend on elevation.
            val unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
            val textFieldColors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = searchBarColor,
                unfocusedContainerColor = searchBarColor,
                focusedBorderColor = focusedBorderColor,
                unfocusedBorderColor = unfocusedBorderColor,
            )
            // onValueChange stores the whole TextFieldValue, text and selection, so cursor
            // movement works normally. Copying the text into the query triggers onSearch through
            // the effect above, while the sync effect sees equal text and does nothing.
            OutlinedTextField(
                value = textFieldValueState.value,
                onValueChange = { textField ->
                    textFieldValueState.value = textField
                    if (searchBarState.value.isSearchActive) {
                        searchBarState.value = searchBarState.value.copy(query = textField.text)
                    }
                },
                modifier = paddingModifier,
                placeholder = {
                    Text(
                        text = placeholder ?: "",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                        modifier = Modifier.alpha(0.62f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = refTypography.bodyLargeRegular,
                    )
                },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.chevron_left),
                        contentDescription = "Search field back",
                        modifier = Modifier
                            .clickable(
                                onClick = {
                                    focusManager.clearFocus()
                                    searchBarState.value = searchBarState.value.copy(isSearchActive = false)
                                },
                            )
                            .padding(brisariaSpacing.small)
                            .size(20.dp)
                            .alpha(0.62f),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                },
                trailingIcon = {
                    if (searchBarState.value.query.isNotEmpty()) {
                        // Clears both states together so text, selection and query all reset to
                        // empty. The query change then fires onSearch("").
                        Icon(
                            painter = painterResource(R.drawable.ic_text_clear),
                            contentDescription = "Clear the search field button",
                            modifier = Modifier
                                .clickable(
                                    onClick = {
                                        textFieldValueState.value = TextFieldValue("")
                                        searchBarState.value = searchBarState.value.copy(query = "")
                                    },
                                )
                                .padding(brisariaSpacing.small)
                                .size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                shape = extraShapeSmall,
                singleLine = true,
                colors = textFieldColors,

            )

            // A null list shows neither results nor the no-results view, only the field.
            if (searchItems != null) {
                // The no-results view appears only for an empty list with a non-empty query. An
                // empty list with an empty query gives an empty list, and three items with any
                // query show the three rows.
                if (!(searchItems.isEmpty() && searchBarState.value.query.isNotEmpty())) {
                    val modifier = Modifier
                        .fillMaxSize()
                        .zIndex(brisariaDrawingOrder.card1)
                        .padding(start = brisariaSpacing.small, end = brisariaSpacing.small)
                    LazyColumn(modifier = modifier) {
                        // Rows carry no key, so they are tracked by position.
                        items(searchItems) { item ->
                            SearchItem(
                                item,
                                onResultSelected,
                                textFieldValueState,
                                searchBarState,
                            )
                        }
                    }
                } else {
                    noResultsView()
                }
            }
        }
    }
    // Sits outside the if so it stays composed in both modes, and it re-runs each time the flag
    // flips. On activation the first requestFocus can throw IllegalStateException if the field is
    // not yet attached. It then waits 50 ms, tries once more, and only logs at info level if that
    // also fails.
    LaunchedEffect(searchBarState.value.isSearchActive) {
        if (searchBarState.value.isSearchActive) {
            try {
                focusRequester.requestFocus()
            } catch (exception: IllegalStateException) {
                try {
                    delay(50L)
                    focusRequester.requestFocus()
                } catch (ex: IllegalStateException) {
                    BrisariaLogger.i(TAG, "Can't request focus on search bar ${ex.message}")
                }
            }
        }
    }
}

/**
 * The magnifier at the start of the compact search bar, sized and tinted like the bar's other
 * icons.
 */
@Composable
private fun SearchIconComponent() {
    // Padding comes before size, so the glyph is 20dp inside a box that is larger by the small
    // spacing on each side. Its 0.62 alpha matches the back icon.
    Icon(
        painter = painterResource(brisariaIcons.search.id),
        contentDescription = "Search field search icon",
        modifier = Modifier
            .padding(brisariaSpacing.small)
            .size(20.dp)
            .alpha(0.62f),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The arrow of a search result that copies its text into the query.
 */
private val iconsAutofill: Painter
    /**
     * The getter is composable, so each read resolves the resource during composition and can only
     * happen from composable code.
     */
    @Composable get() = painterResource(brisariaIcons.autofill.id)

/**
 * Remembers a mutable [BrisariaSearchBarState] holding the query and
 * the isSearchActive state.
 *
 * @param query Input string, it is set as default to blank string.
 * @param isSearchActive Boolean value indicating whether the search bar is active or not.
 */
@Composable
fun rememberBrisariaSearchBarState(
    query: String = "",
    isSearchActive: Boolean = false,
): MutableState<BrisariaSearchBarState> {
    // remember has no keys, so the arguments only seed the first value. Different arguments passed
    // later are ignored for as long as this call stays in composition.
    return remember {
        mutableStateOf(BrisariaSearchBarState(query = query, isSearchActive = isSearchActive))
    }
}

/**
 * Composable that displays a message when no search results are found.
 *
 * @param title The title text for the no-results message.
 * @param description The description text for the no-results message.
 */
@Composable
fun NoSearchResults(
    title: String = stringResource(R.string.explorer_addresses_search_no_results_info),
    description: String = stringResource(R.string.explorer_addresses_search_no_results_suggestion),
) {
    // The string defaults are resolved at the call site during composition. The same card1 drawing
    // order as the result list places this view in the list's slot.
    Box(
        modifier = Modifier
            .zIndex(brisariaDrawingOrder.card1)
            .fillMaxSize()
            .padding(start = brisariaSpacing.small, end = brisariaSpacing.small),
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
        ) {
            // Drawn at a fixed 44dp with no tint, so it keeps the drawable's own colours.
            Image(
                painter = painterResource(R.drawable.ic_exclamation_in_circle),
                modifier = Modifier
                    .size(44.dp)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit,
                contentDescription = "Info sign",
            )
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = brisariaSpacing.small)
                    .align(Alignment.CenterHorizontally),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.titleMedium,
            )
            Text(
                text = description,
                modifier = Modifier
                    .padding(top = brisariaSpacing.small)
                    .align(Alignment.CenterHorizontally),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.bodyLarge,
            )
        }
    }
}

/**
 * @param item The search result item containing display text and context.
 * @param onSelectSearchResult Callback invoked when a search result is selected.
 * @param textFieldValueState Mutable state holding the current value of the text input field.
 * @param searchBarState Mutable state holding the state of the Brisaria search bar.
 */
@Composable
private fun <C> SearchItem(
    item: BrisariaSearchItem<C>,
    onSelectSearchResult: (BrisariaSearchItem<C>) -> Unit,
    textFieldValueState: MutableState<TextFieldValue>,
    searchBarState: MutableState<BrisariaSearchBarState>,
) {
    // Used to drop focus after a result is chosen, which can close the keyboard.
    val focusManager: FocusManager = LocalFocusManager.current
    Row {
        // weight(1f) gives the text all width left over by the trailing button. A click puts the
        // text into the field with the cursor at the end, sets the query and closes search in one
        // copy, calls the callback, and then clears focus. Because the next composition skips the
        // active branch, the query effect does not run and onSearch is not called with the
        // selected text.
        Text(
            text = item.displayText,
            modifier = Modifier
                .clickable(
                    onClick = {
                        textFieldValueState.value = TextFieldValue(item.displayText, TextRange(item.displayText.length))
                        searchBarState.value = searchBarState.value.copy(query = item.displayText, isSearchActive = false)
                        onSelectSearchResult(item)
                        focusManager.clearFocus()
                    },
                )
                .padding(vertical = brisariaSpacing.small, horizontal = 0.dp)
                .weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.bodyLargeRegular,
        )
        // Unlike tapping the text, this fills in the query but leaves search active. The query
        // effect therefore calls onSearch with the item's text and the list refreshes, while the
        // sync effect finds the texts equal and keeps the cursor at the end.
        IconButton(
            onClick = {
                searchBarState.value = searchBarState.value.copy(query = item.displayText)
                textFieldValueState.value = TextFieldValue(item.displayText, TextRange(item.displayText.length))
            },
            content = {
                Icon(
                    painter = iconsAutofill,
                    contentDescription = "Autofill icon",
                )
            },
        )
    }
}
