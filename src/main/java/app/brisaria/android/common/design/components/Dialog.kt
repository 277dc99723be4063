/*
 * Three Compose dialog layouts and their previews. BrisariaDialog draws a dimmed overlay inside
 * the caller's own layout. Its card is a ConstraintLayout, and the children are matched to their
 * constraints through the shared string ids. BrisariaBaseDialog and BrisariaHeroIconDialog instead
 * open a platform dialog window through Dialog and set that window's dim amount. They then centre
 * a Column card whose buttons appear only when their click callbacks are non-null. All three cards
 * are capped at dialogMaxWidth.
 */
package app.brisaria.android.common.design.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.presentation.common.compose.swallowClick

/**
 * Layout ids that tie each child in BrisariaDialog to its ConstraintSet reference. The string
 * passed to createRefFor must equal the one given to Modifier.layoutId, or that child gets no
 * constraints and is placed at the top start.
 */
private const val titleId = "title"
private const val descriptionId = "description"
private const val positiveButtonId = "positive button"
private const val negativeButtonId = "negative button"
/**
 * Shared width cap for every card in this file. On a screen narrower than this, the card's own
 * content and padding decide the width.
 */
private val dialogMaxWidth = 400.dp
/**
 * Kept only for existing callers. New code should use BrisariaBaseDialog, which runs in a real
 * dialog window.
 */
@Deprecated(
    "We want to replace this dialog. Used from the old days. " + "Please remove if no usage",
    ReplaceWith("BrisariaBaseDialog"),
    DeprecationLevel.WARNING)
/**
 * Unlike the other two dialogs, this one has no dismiss callback and opens no window. It draws
 * where the caller places it, so it covers only the area that its parent lets fillMaxSize reach.
 * The only actions are the two text buttons.
 */
@Composable
fun BrisariaDialog(
  title: String,
  description: String,
  positiveActionText: String,
  negateActionText: String? = null,
  positiveActionBackgroundColor: Color = MaterialTheme.colorScheme.primary,
  onPositiveActionClicked: () -> Unit,
  onNegateActionClicked: (() -> Unit)? = null,
  backgroundModifier: Modifier = Modifier.fillMaxSize(),
) {
  // Modifier order matters here. The 60% scrim background is drawn first, then backgroundModifier
  // and fillMaxSize apply. zIndex only orders drawing among siblings inside the same parent, so
  // the caller must put this Box where it overlaps the content it should cover.
  Box(
    modifier = Modifier
                 .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
                 .then(backgroundModifier)
                 .fillMaxSize()
                 .swallowClick()
                 .zIndex(brisariaDrawingOrder.dialog),
    contentAlignment = Alignment.Center,
  ) {
    // The title sits at the top start, with the description a medium gap below it. The positive
    // button sits below the description at the end edge. The negative button is centred vertically
    // on the positive button and placed to its start side.
    val constraintSet = ConstraintSet {
      val title = createRefFor(titleId)
      val description = createRefFor(descriptionId)
      val positiveButton = createRefFor(positiveButtonId)
      val negativeButton = createRefFor(negativeButtonId)
      constrain(title) {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
      }
      constrain(description) {
        top.linkTo(title.bottom, margin = brisariaSpacing.medium)
        start.linkTo(parent.start)
      }
      constrain(positiveButton) {
        top.linkTo(description.bottom, margin = brisariaSpacing.medium)
        end.linkTo(parent.end)
      }
      constrain(negativeButton) {
        top.linkTo(positiveButton.top)
        bottom.linkTo(positiveButton.bottom)
        // Because the negative button is linked to the positive button's start, the layout reads
        // negative then positive toward the end edge. When the negative text is null, its
        // reference has no matching child and the positive button keeps its place.
        end.linkTo(positiveButton.start, margin = brisariaSpacing.small)
      }
    }
    // widthIn caps the card at dialogMaxWidth. shadow with clip = true comes before background, so
    // the surface colour is cut to the small shape's rounded corners. The padding then insets all
    // four children from that surface.
    ConstraintLayout(
      constraintSet = constraintSet,
      modifier = Modifier
                   .wrapContentSize()
                   .widthIn(max = dialogMaxWidth)
                   .shadow(
                     elevation = brisariaElevation.dialog,
                     shape = brisariaShapes.small,
                     clip = true,
                     ambientColor = DefaultShadowColor,
                   )
                   .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                   .padding(brisariaSpacing.medium),
    ) {
      Text(
        text = title,
        modifier = Modifier.layoutId(titleId),
        color = MaterialTheme.colorScheme.onSurface,
        style = refTypography.headlineSmall,
      )
      Text(
        text = description,
        modifier = Modifier.layoutId(descriptionId),
        color = MaterialTheme.colorScheme.onSurface,
        style = refTypography.bodyMidRegular,
      )
      // clickable is the outermost modifier here, so the touch area covers the shadowed, padded
      // pill rather than only the label. The label is drawn in the surface colour on
      // positiveActionBackgroundColor, so a custom background must contrast with the surface
      // colour.
      Text(
        text = positiveActionText,
        modifier = Modifier
                     .layoutId(positiveButtonId)
                     .clickable(onClick = onPositiveActionClicked)
                     .wrapContentSize()
                     .shadow(
                       elevation = brisariaElevation.button8,
                       shape = brisariaShapes.small,
                       clip = true,
                       ambientColor = DefaultShadowColor,
                     )
                     .background(color = positiveActionBackgroundColor)
                     .padding(
                       start = brisariaSpacing.medium,
                       end = brisariaSpacing.medium,
                       top = brisariaSpacing.small,
                       bottom = brisariaSpacing.small,
                     ),
        color = MaterialTheme.colorScheme.surface,
        style = refTypography.labelLarge,
      )
      // The negative button shows only when its text is non-null. The text alone decides this, so
      // text given without onNegateActionClicked produces a button whose tap does nothing.
      if (negateActionText != null) {
        Text(
          text = negateActionText,
          modifier = Modifier
                       .layoutId(negativeButtonId)
                       .clickable(onClick = { onNegateActionClicked?.invoke() })
                       .padding(brisariaSpacing.small)
                       .wrapContentSize(),
          color = MaterialTheme.colorScheme.onSurface,
          style = refTypography.labelLarge,
        )
      }
    }
  }
}

/**
 * usePlatformDefaultWidth = false lets the content span the whole window width, so the full-size
 * Box can centre the card and its medium horizontal padding keeps the card off the screen edges.
 * Inside the content, the view's parent is cast to DialogWindowProvider to reach the window. If
 * the cast fails, the dim call is skipped. A button appears only when its callback is non-null,
 * and a null label then becomes an empty string.
 */
@Composable
fun BrisariaBaseDialog(
  modifier: Modifier = Modifier,
  title: String,
  @DrawableRes trailingImage: Int? = null,
  message: String,
  positiveButtonText: String? = null,
  negativeButtonText: String? = null,
  onPositiveButtonClicked: (() -> Unit)? = null,
  onNegativeButtonClicked: (() -> Unit)? = null,
  onDismissRequest: () -> Unit,
  positiveButtonVisualType: BrisariaButtonVisualType = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
  negativeButtonStyle: BrisariaButtonVisualType = BrisariaButtonVisualType.TEXT_PRIMARY_MEDIUM_FIXED,
  onCustomActionBox: (@Composable (Modifier) -> Unit)? = null,
) {

  Dialog(
    onDismissRequest = onDismissRequest,
    properties =
      DialogProperties(
        usePlatformDefaultWidth = false,
      ),
  ) {
    // Dim the window behind the dialog
    (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0.6f)
    Box(
      modifier =
        modifier.fillMaxSize().padding(horizontal = brisariaSpacing.medium),
      contentAlignment = Alignment.Center,
    ) {
      // wrapContentSize plus widthIn lets the card shrink to its content up to dialogMaxWidth.
      // Clipping in shadow before background gives the surface its rounded corners.
      Column(
        modifier =
          Modifier.wrapContentSize()
            .widthIn(max = dialogMaxWidth)
            .shadow(
              elevation = brisariaElevation.dialog,
              shape = brisariaShapes.small,
              clip = true,
              ambientColor = DefaultShadowColor,
            )
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(
              horizontal = brisariaSpacing.small,
              vertical = brisariaSpacing.medium,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The optional 32dp image is emitted before the title, so it sits at the start of the
        // centred row. When trailingImage is null, only the title is shown.
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.Top,
        ) {
          trailingImage?.let { imageId ->
            Icon(
              painter = painterResource(id = imageId),
              contentDescription = "Dialog's icon",
              modifier = Modifier.size(32.dp),
            )
          }
          Text(
            text = title,
            modifier = Modifier.padding(horizontal = brisariaSpacing.XS),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.headlineSmall,
            textAlign = TextAlign.Start,
          )
        }
        // Uses onSurfaceVariant, so the message reads as softer than the onSurface title.
        Text(
          text = message,
          modifier =
            Modifier.padding(
              start = brisariaSpacing.XS,
              end = brisariaSpacing.XS,
              top = brisariaSpacing.small,
            ),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = refTypography.bodyMidRegular,
          textAlign = TextAlign.Start,
        )
        // weight(1f) gives each button shown an equal share of the row's width. For example, with
        // both callbacks set, each button gets half the width, less the XS gap.
        Row(
          modifier = Modifier.padding(top = brisariaSpacing.medium),
          horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
          verticalAlignment = Alignment.Top,
        ) {
          // The negative button is emitted first, so it sits on the start side and the positive
          // button on the end side.
          onNegativeButtonClicked?.let { onNegative ->
            BrisariaButton(
              type = negativeButtonStyle,
              modifier = Modifier.weight(1f),
              text = negativeButtonText ?: "",
              onClick = onNegative,
            )
          }

          onPositiveButtonClicked?.let { onPositive ->
            BrisariaButton(
              type = positiveButtonVisualType,
              modifier = Modifier.weight(1f),
              text = positiveButtonText ?: "",
              onClick = onPositive,
            )
          }

          // The custom slot receives the same modifier parameter that was applied to the outer
          // Box. It is placed after any buttons in the action row.
          onCustomActionBox?.let { body -> body(modifier) }
        }
      }
    }
  }
}

/**
 * Same layout as BrisariaBaseDialog but centred under a 48dp icon. It has fixed button styles and
 * no custom action slot.
 */
@Composable
fun BrisariaHeroIconDialog(
  modifier: Modifier = Modifier,
  @DrawableRes drawableRes: Int,
  titleText: String,
  descriptionText: String,
  positiveActionText: String? = null,
  negativeActionText: String? = null,
  onPositiveAction: (() -> Unit)? = null,
  onNegativeAction: (() -> Unit)? = null,
  onDismissRequest: () -> Unit,
) {

  // Window setup and dimming follow the same steps as BrisariaBaseDialog. Here the title and
  // description set no colour, so they take the default content colour and not onSurface.
  Dialog(
    onDismissRequest = onDismissRequest,
    properties =
      DialogProperties(
        usePlatformDefaultWidth = false,
      ),
  ) {
    // Dim the window behind the dialog
    (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0.6f)
    Box(
      modifier =
        modifier.fillMaxSize().padding(horizontal = brisariaSpacing.medium),
      contentAlignment = Alignment.Center,
    ) {
      // This card has no wrapContentSize, so only widthIn bounds its width. CenterHorizontally
      // centres the icon, texts and action row within it.
      Column(
        modifier =
          Modifier.widthIn(max = dialogMaxWidth)
            .shadow(
              elevation = brisariaElevation.dialog,
              shape = brisariaShapes.small,
              clip = true,
              ambientColor = DefaultShadowColor,
            )
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(
              horizontal = brisariaSpacing.small,
              vertical = brisariaSpacing.medium,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The 48dp hero icon always shows because drawableRes is required. Its content description
        // is the same fixed string used in BrisariaBaseDialog.
        Icon(
          painter = painterResource(id = drawableRes),
          contentDescription = "Dialog's icon",
          modifier = Modifier.size(48.dp),
        )
        Text(
          text = titleText,
          modifier =
            Modifier.padding(
              start = brisariaSpacing.XS,
              end = brisariaSpacing.XS,
              top = brisariaSpacing.small,
            ),
          style = refTypography.headlineSmall,
          textAlign = TextAlign.Center,
        )
        Text(
          text = descriptionText,
          modifier =
            Modifier.padding(
              start = brisariaSpacing.XS,
              end = brisariaSpacing.XS,
              top = brisariaSpacing.small,
            ),
          style = refTypography.bodyMidRegular,
          textAlign = TextAlign.Center,
        )

        // Same weighted action row as BrisariaBaseDialog, but both button styles are fixed here.
        Row(
          modifier = Modifier.padding(top = brisariaSpacing.medium),
          horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
          verticalAlignment = Alignment.Top,
        ) {
          // Both buttons get a 54dp minimum height, so they keep that height floor even when a
          // label is empty. The negative button is emitted first, which puts it on the start side.
          onNegativeAction?.let { onNegative ->
            BrisariaButton(
              type = BrisariaButtonVisualType.TEXT_PRIMARY_MEDIUM_FIXED,
              modifier = Modifier.heightIn(min = 54.dp).weight(1f),
              text = negativeActionText ?: "",
              onClick = onNegative,
            )
          }

          onPositiveAction?.let { onPositive ->
            BrisariaButton(
              type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
              modifier = Modifier.heightIn(min = 54.dp).weight(1f),
              text = positiveActionText ?: "",
              onClick = onPositive,
            )
          }
        }
      }
    }
  }
}

/**
 * Passes only the required arguments. negateActionText stays null, so the preview shows the
 * positive button alone.
 */
@Composable
@Preview(showSystemUi = true)
fun PreviewBrisariaDialog() {
  BrisariaDialog(
    title = "Login failed",
    description = "Please check your email and password",
    positiveActionText = "OK",
    onPositiveActionClicked = {},
  )
}

/**
 * Both callbacks are non-null, so the preview shows both buttons with equal widths.
 */
@Composable
@Preview(showSystemUi = true)
fun PreviewBrisariaBaseDialog() {
  BrisariaBaseDialog(
    title = "Login failed",
    message = "Please check your email and password",
    positiveButtonText = "OK",
    negativeButtonText = "NOT OK",
    onPositiveButtonClicked = {},
    onNegativeButtonClicked = {},
    onDismissRequest = {},
  )
}

/**
 * Uses a drawable from the platform resources, so the preview needs no icon from the app's own
 * resources.
 */
@Composable
@Preview(showSystemUi = true)
fun PreviewBrisariaHeroIconDialog() {
  BrisariaHeroIconDialog(
    drawableRes = android.R.drawable.ic_menu_add,
    titleText = "Login failed",
    descriptionText = "Please check your email and password",
    positiveActionText = "OK",
    negativeActionText = "NOT OK",
    onPositiveAction = {},
    onNegativeAction = {},
    onDismissRequest = {},
  )
}
