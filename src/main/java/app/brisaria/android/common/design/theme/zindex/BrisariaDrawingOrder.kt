package app.brisaria.android.common.design.theme.zindex

/**
 * Layer values for z ordering: a layer with a greater value draws over one with a smaller value.
 */
interface BrisariaDrawingOrder {
    val hidden: Float
    val default: Float
    val onDefault: Float
    val overlay: Float
    val dialog: Float
    val snackbar: Float
    val card1: Float
    val card8: Float
    val button2: Float
    val button8: Float

    /** Lets the values be read as BrisariaDrawingOrder.card1 as well. */
    companion object : BrisariaDrawingOrder by BrisariaDrawingOrderImpl()
}
