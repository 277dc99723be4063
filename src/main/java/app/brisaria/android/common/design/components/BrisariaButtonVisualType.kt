/*
 * Maps each button preset name to a bundle of styling values: container, content and
 * disabled-container colors, plus an optional sizing modifier, padding, label text style, shape
 * and border. The mapping lives in one composable getter. That getter reads MaterialTheme's color
 * scheme and the Brisaria spacing, shape and typography values each time it is read, so the result
 * follows whatever theme is in scope at the call site. Any argument a branch leaves out falls back
 * to the default declared on BrisariaButtonVisualTypeImpl, so presets differ only in what they
 * name explicitly.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

/**
 * Visual presets for Brisaria buttons. A new entry must also get a branch in getVisualType,
 * because the `when` there is an exhaustive expression and will not compile without one.
 */
public enum class BrisariaButtonVisualType {
  FILL_PRIMARY_LARGE_FIXED,
  FILL_PRIMARY_LARGE_FLEXIBLE,
  FILL_PRIMARY_MEDIUM_FIXED,
  FILL_PRIMARY_MEDIUM_FIXED_ERROR,
  FILL_PRIMARY_MEDIUM_FLEXIBLE,
  FILL_PRIMARY_SMALL_FIXED,
  FILL_PRIMARY_SMALL_FLEXIBLE,
  FILL_PRIMARY_EXTRA_SMALL_FLEXIBLE,
  FILL_ATTENTION_LARGE_FIXED,
  BORDER_PRIMARY_LARGE_FIXED,
  BORDER_PRIMARY_MEDIUM_FIXED,
  BORDER_PRIMARY_SMALL_FIXED,
  TEXT_PRIMARY_LARGE_FIXED,
  TEXT_PRIMARY_MEDIUM_FIXED,
  TEXT_PRIMARY_SMALL_FIXED,
  EXTRA_SMALL_FILL_FLEXIBLE,
  ;

  val getVisualType: BrisariaButtonVisualTypeImpl
    @Composable @ReadOnlyComposable get() =
        when (this) {
          // Passes only the three colors, so padding, modifier, shape, text style and border all
          // take the Impl defaults. The disabled container is onSurface at 12% alpha, which the
          // other filled presets share.
          FILL_PRIMARY_LARGE_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
              )

          // Uses the same colors as the large fixed preset but wraps content in both directions.
          // Padding is set to medium horizontal and small vertical spacing, so the button sizes to
          // its label instead of using the default modifier.
          FILL_PRIMARY_LARGE_FLEXIBLE ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  modifier =
                      Modifier.wrapContentHeight().wrapContentWidth(),
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = brisariaSpacing.small,
                      ),
              )

          // Vertical padding is a literal 10.dp rather than a spacing token; the other medium
          // presets below reuse that value. Horizontal padding uses the medium token.
          FILL_PRIMARY_MEDIUM_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = 10.dp,
                      ),
              )

          // Identical to FILL_PRIMARY_MEDIUM_FIXED except that the container takes the scheme's
          // error color; the content color stays onPrimary.
          FILL_PRIMARY_MEDIUM_FIXED_ERROR ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.error,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = 10.dp,
                      ),
              )

          FILL_PRIMARY_MEDIUM_FLEXIBLE ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  modifier =
                      Modifier.wrapContentHeight().wrapContentWidth(),
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = 10.dp,
                      ),
              )

          // Differs from the medium fixed preset only in vertical padding, which drops from 10.dp
          // to the xs spacing token.
          FILL_PRIMARY_SMALL_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),

                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = brisariaSpacing.xs,
                      ),
              )

          FILL_PRIMARY_SMALL_FLEXIBLE ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  modifier =
                      Modifier.wrapContentHeight().wrapContentWidth(),
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = brisariaSpacing.xs,
                      ),
              )

          // Unlike the other FLEXIBLE presets, it does not wrap content. Instead, defaultMinSize
          // sets a floor of 67 by 32 dp, so a short label still yields at least that size while a
          // longer one can grow. It also swaps in labelMedium text, preSmall horizontal padding
          // and the circle shape.
          FILL_PRIMARY_EXTRA_SMALL_FLEXIBLE ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.primary,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                  modifier = Modifier.defaultMinSize(67.dp, 32.dp),
                  labelTextStyle = refTypography.labelMedium,
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.preSmall,
                          vertical = brisariaSpacing.xs,
                      ),
                  shape = brisariaShapes.circleShape,
              )

          // copy(0.12f) passes alpha positionally, so this disabled color equals the alpha = 0.12f
          // form used in the other presets.
          FILL_ATTENTION_LARGE_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.error,
                  contentColor = MaterialTheme.colorScheme.onPrimary,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(0.12f),
              )

          // Outline preset: both container colors are transparent, so the visible edge comes only
          // from the 1.dp primary border, and the label is drawn in primary.
          BORDER_PRIMARY_LARGE_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
                  border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
              )

          BORDER_PRIMARY_MEDIUM_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = 10.dp,
                      ),
                  border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
              )

          // Smallest outline preset. Horizontal padding steps down to the small token and vertical
          // padding to 8.dp, compared with the medium token and 10.dp for
          // BORDER_PRIMARY_MEDIUM_FIXED.
          BORDER_PRIMARY_SMALL_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.small,
                          vertical = 8.dp,
                      ),
                  border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
              )

          // Text-only preset: transparent in both states with no border, leaving just the
          // primary-colored label and the Impl's default padding.
          TEXT_PRIMARY_LARGE_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
              )

          // PaddingValues defaults its horizontal argument to 0.dp, so this preset gets 10.dp
          // above and below and none at the sides. TEXT_PRIMARY_SMALL_FIXED keeps the same
          // vertical padding and adds medium horizontal padding.
          TEXT_PRIMARY_MEDIUM_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
                  paddingValues =
                      PaddingValues(
                          vertical = 10.dp,
                      ),
              )

          TEXT_PRIMARY_SMALL_FIXED ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = Color.Transparent,
                  contentColor = MaterialTheme.colorScheme.primary,
                  disabledContainerColor = Color.Transparent,
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.medium,
                          vertical = 10.dp,
                      ),
              )

          // Puts onSurface text on a surfaceTint container instead of using primary colors.
          // height(32.dp) fixes the height at exactly 32 dp, and the following defaultMinSize only
          // adds a 59 dp minimum width. Compare FILL_PRIMARY_EXTRA_SMALL_FLEXIBLE, where 32 dp is
          // only a minimum height. The text style, padding and circle shape match that preset.
          EXTRA_SMALL_FILL_FLEXIBLE ->
              BrisariaButtonVisualTypeImpl(
                  containerColor = MaterialTheme.colorScheme.surfaceTint,
                  contentColor = MaterialTheme.colorScheme.onSurface,
                  disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(0.12f),
                  modifier =
                      Modifier.height(32.dp).defaultMinSize(
                          minWidth = 59.dp),

                  labelTextStyle = refTypography.labelMedium,
                  paddingValues =
                      PaddingValues(
                          horizontal = brisariaSpacing.preSmall,
                          vertical = brisariaSpacing.xs,
                      ),
                  shape = brisariaShapes.circleShape,
              )
        }
  }
