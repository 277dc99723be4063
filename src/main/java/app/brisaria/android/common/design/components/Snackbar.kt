/*
 * Draws a snackbar whose optional icon, title and action are laid out by a ConstraintLayout.
 * BrisariaSnackbar builds the container modifier chain and gets a ConstraintSet from
 * snackbarConstraints, shaped by which optional parts are present. It then emits each child tagged
 * with its matching layout id. snackbarConstraints creates one reference per id and passes the
 * presence flags to the title and description helpers, so they know which neighbours exist.
 * BrisariaSnackbarHost routes Material's SnackbarHost through BrisariaSnackbar, and two previews
 * show the snackbar hosted and standalone.
 */
package app.brisaria.android.common.design.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.icons.brisariaIcons
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder

/**
 * Each id is used twice, in layoutId on a child and in createRefFor, and the two must match or the
 * child gets no constraints.
 */
private const val actionRef = "ref_action"
private const val descriptionRef = "ref_description"
private const val iconRef = "ref_icon"
private const val titleRef = "ref_title"

@Composable
fun BrisariaSnackbar(
  modifier: Modifier = Modifier,
  message: String,
  @DrawableRes iconId: Int? = null,
  title: String? = null,
  actionLabel: String? = null,
  isDarkModeSupported: Boolean = false,
  onActionClick: (() -> Unit)? = null,
) {

  // With isDarkModeSupported false, the fixed lightColors palette is used whatever the current
  // theme is.
  val colors = if (isDarkModeSupported) {
    MaterialTheme.colorScheme
  } else {
    lightColors
  }

  // Order matters here. The outer padding leaves room around the shadow, shadow with clip = true
  // rounds the background drawn after it, and the inner padding insets the content. The caller's
  // modifier is chained last, so it acts inside that frame rather than replacing width or shadow.
  val modifiers = Modifier
    .widthIn(max = 400.dp)
    .fillMaxWidth()
    .wrapContentHeight()
    .zIndex(brisariaDrawingOrder.snackbar)
    .padding(brisariaSpacing.small)
    .shadow(
      ambientColor = DefaultShadowColor,
      elevation = brisariaElevation.snackbar,
      shape = brisariaShapes.small,
      clip = true
    )
    .background(colors.onBackground)
    .padding(brisariaSpacing.small)
    .then(modifier)


  // This is rebuilt on each recomposition from the three presence flags. The message is always
  // shown, so it needs no flag.
  val constraintSet = snackbarConstraints(
    iconDisplayed = iconId != null,
    titleDisplayed = title != null,
    actionDisplayed = actionLabel != null
  )

  ConstraintLayout(
    modifier = modifiers,
    constraintSet = constraintSet,
  ) {

    // The image box is small + large wide with small taken as end padding, so the drawable itself
    // gets the large spacing width.
    if (iconId != null) {
      Image(
        modifier =
          Modifier
            .layoutId(iconRef)
            .height(30.dp)
            .width(brisariaSpacing.small + brisariaSpacing.large)
            .padding(end = brisariaSpacing.small),
        painter = painterResource(id = iconId),
        contentDescription = "Info snackbar icon",
        contentScale = ContentScale.Fit
      )
    }

    // The title and the message both use onPrimary, set against the onBackground surface, and
    // differ only in weight.
    if (title != null) {
      Text(
        modifier = Modifier.layoutId(titleRef),
        text = title,
        textAlign = TextAlign.Start,
        color = colors.onPrimary,
        style = refTypography.bodyMidBold
      )
    }

    // This is the only child that is emitted unconditionally, so the description constraints are
    // always in use.
    Text(
      modifier = Modifier.layoutId(descriptionRef),
      text = message,
      textAlign = TextAlign.Start,
      color = colors.onPrimary,
      style = refTypography.bodyMidRegular
    )

    // The label is clickable even when onActionClick is null; a tap then does nothing.
    if (actionLabel != null) {
      Text(
        modifier =
        Modifier
          .layoutId(actionRef)
          .padding(start = brisariaSpacing.small)
          .wrapContentHeight()
          .clickable {
            onActionClick?.invoke()
          },
        text = actionLabel,
        color = colors.secondary,
        style = refTypography.labelLarge
      )
    }

  }

}

/**
 * Constraints are declared for all four references no matter which children exist. The flags are
 * forwarded only to the title and description helpers.
 */
private fun snackbarConstraints(
  iconDisplayed: Boolean,
  titleDisplayed: Boolean,
  actionDisplayed: Boolean
): ConstraintSet {

  return ConstraintSet {

    // The references come from the string ids, not from the composables, so they can be created
    // before anything is emitted.
    val refIcon = createRefFor(iconRef)
    val refTitle = createRefFor(titleRef)
    val refDescription = createRefFor(descriptionRef)
    val refAction = createRefFor(actionRef)

    constrain(refIcon) {
      iconConstraints()
    }

    constrain(refAction) {
      actionConstraints()
    }

    constrain(refTitle) {
      titleConstraints(
        iconDisplayed = iconDisplayed,
        refIcon = refIcon,
        actionDisplayed = actionDisplayed,
        refAction = refAction
      )
    }

    constrain(refDescription) {
      descriptionConstraints(
        iconDisplayed = iconDisplayed,
        refIcon = refIcon,
        actionDisplayed = actionDisplayed,
        refAction = refAction,
        titleDisplayed = titleDisplayed,
        refTitle = refTitle
      )
    }

  }

}

// The four constraint blocks, written as the ConstrainScope functions in Snackbar*Constraints.kt.
private fun ConstrainScope.iconConstraints() = SnackbarIconConstraints(this)

/**
 * Icon and action constraints take no flags or neighbour references.
 */
private fun ConstrainScope.actionConstraints() = SnackbarActionConstraints(this)

/**
 * This builds the title block, then applies it to the receiving scope.
 */
private fun ConstrainScope.titleConstraints(
  iconDisplayed: Boolean,
  refIcon: ConstrainedLayoutReference,
  actionDisplayed: Boolean,
  refAction: ConstrainedLayoutReference,
) = SnackbarTitleConstraints(iconDisplayed, refIcon, actionDisplayed, refAction)(this)

/**
 * The description block gets all three flags and references, since it may sit beside the icon,
 * below the title and before the action.
 */
private fun ConstrainScope.descriptionConstraints(
  iconDisplayed: Boolean,
  refIcon: ConstrainedLayoutReference,
  actionDisplayed: Boolean,
  refAction: ConstrainedLayoutReference,
  titleDisplayed: Boolean,
  refTitle: ConstrainedLayoutReference,
) = SnackbarConstraints(iconDisplayed, refIcon, actionDisplayed, refAction, titleDisplayed, refTitle)(this)

/**
 * The host passes only the message and action label, so hosted snackbars have no icon or title and
 * use the light palette. Tapping the action calls performAction, which resumes the pending
 * showSnackbar call with ActionPerformed.
 */
@Composable
fun BrisariaSnackbarHost(hostState: SnackbarHostState) {
  SnackbarHost(
    hostState = hostState
  ) { snackbarData ->
    BrisariaSnackbar(
      message = snackbarData.visuals.message,
      actionLabel = snackbarData.visuals.actionLabel,
      onActionClick = { snackbarData.performAction() }
    )
  }
}

/**
 * This preview renders through a SnackbarHost with a new, empty host state.
 */
@Preview
@Composable
fun BrisariaSnackbarHostPreview() {
  BrisariaTheme {
    SnackbarHost(hostState = SnackbarHostState()) {
      BrisariaSnackbar(
        message = "Your playlist has been created.",
        actionLabel = "Undo",
        isDarkModeSupported = false,
        onActionClick = { }
      )
    }
  }
}

/**
 * This preview sets every optional part, so all four constrained children are laid out.
 */
@Preview
@Composable
fun BrisariaSnackbarPreview() {
  BrisariaTheme {

    BrisariaSnackbar(
      message = "Your playlist has been created.",
      title = "Information",
      iconId = brisariaIcons.info.id,
      actionLabel = "Undo",
      isDarkModeSupported = false,
      onActionClick = { }
    )

  }
}
