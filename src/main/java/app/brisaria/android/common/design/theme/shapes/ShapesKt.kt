/*
 * Exposes BrisariaShapes through its interface and builds a Material 3 Shapes value from it.
 */
package app.brisaria.android.common.design.theme.shapes

import androidx.compose.material3.Shapes

val brisariaShapes: BrisariaShape = BrisariaShapes

/**
 * Only the five sized slots are replaced; none and circleShape stay Brisaria-only.
 */
val brisariaMaterialShapes =
    Shapes().copy(
        extraSmall = brisariaShapes.extraSmall,
        small = brisariaShapes.small,
        medium = brisariaShapes.medium,
        large = brisariaShapes.large,
        extraLarge = brisariaShapes.extraLarge,
    )
