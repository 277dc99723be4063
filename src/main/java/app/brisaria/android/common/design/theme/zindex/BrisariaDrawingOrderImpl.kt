/*
 * Supplies the fixed float values behind BrisariaDrawingOrder; overlay and card1 share 100, and
 * card8 and button8 share 800.
 */
package app.brisaria.android.common.design.theme.zindex

class BrisariaDrawingOrderImpl : BrisariaDrawingOrder {

    override val hidden = -1f
    override val default = 0f
    override val onDefault = 1f
    override val overlay = 100f
    override val dialog = 10000f
    override val snackbar = 5000f
    override val card1 = 100f
    override val card8 = 800f
    override val button2 = 200f
    override val button8 = 800f
}
