/*
 * Holds one button appearance as a plain value: container, content and disabled-container colors,
 * plus label style, optional border, shape, inner padding and layout modifier.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

/**
 * Only the three colors must be given. The defaults are the large label style, no border, the
 * extra-small shape, and small spacing on all four sides. The default modifier fills the available
 * width and sizes height to the content.
 */
class BrisariaButtonVisualTypeImpl(
  val containerColor: Color,
  val contentColor: Color,
  val disabledContainerColor: Color,
  val labelTextStyle: TextStyle = refTypography.labelLarge,
  val border: BorderStroke? = null,
  val shape: Shape = brisariaShapes.extraSmall,
  val paddingValues: PaddingValues = PaddingValues(brisariaSpacing.small),
  val modifier: Modifier =
    Modifier
      .wrapContentHeight()
      .fillMaxWidth(),
)
