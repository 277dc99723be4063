/*
 * Exposes one top-level BrisariaDrawingOrderImpl instance for reading drawing-order values.
 */
package app.brisaria.android.common.design.theme.zindex

val brisariaDrawingOrder : BrisariaDrawingOrder = BrisariaDrawingOrderImpl()
