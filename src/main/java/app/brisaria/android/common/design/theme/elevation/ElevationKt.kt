package app.brisaria.android.common.design.theme.elevation

/*
Brisaria Design language elevation values
 */
 val brisariaElevation: BrisariaElevation = BrisariaElevationImpl()
