/*
 * Builds the app's Material 3 Typography from the library defaults, replacing all fifteen display,
 * headline, title, body and label slots with styles from refTypography. Because every slot is
 * overwritten, no Material default style remains.
 */
@file:JvmName("TypographyKt")

package app.brisaria.android.common.design.theme.typography

import androidx.compose.material3.Typography

/**
 * Display and headline slots receive the same three styles, and titleLarge and titleSmall both use
 * titleLargeBold, so each of those pairs renders alike.
 */
val brisariaTypography: Typography =
    Typography()
        .copy(
            // Display
            displayLarge = refTypography.headlineLarge,
            displayMedium = refTypography.headlineLargeBold,
            displaySmall = refTypography.headlineSmall,

            // Headline
            headlineLarge = refTypography.headlineLarge,
            headlineMedium = refTypography.headlineLargeBold,
            headlineSmall = refTypography.headlineSmall,

            // Body
            bodyLarge = refTypography.bodyLargeRegular,
            bodyMedium = refTypography.bodyMidMedium,
            bodySmall = refTypography.bodySmall,

            // Title
            titleLarge = refTypography.titleLargeBold,
            titleMedium = refTypography.titleLargeMedium,
            titleSmall = refTypography.titleLargeBold,

            // Label
            labelLarge = refTypography.labelLarge,
            labelMedium = refTypography.labelMedium,
            labelSmall = refTypography.labelSmall,
        )

/** The same typography, for callers that name it BrisariaTypography. */
@JvmField val BrisariaTypography: Typography = brisariaTypography
