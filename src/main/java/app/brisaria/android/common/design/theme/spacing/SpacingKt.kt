package app.brisaria.android.common.design.theme.spacing

/**
 * Brisaria Design language spacing
 *
 * key metric in this class is the dp size.
 * Measurement for screen size, font size, gaps and spacing between components in dp units to
 * ensure apps are displayed properly on differently insets screen.
 */
val brisariaSpacing = BrisariaSpacing
