package app.brisaria.android.common.design.theme.icons

import androidx.annotation.DrawableRes
import com.brisaria.app.R

/** One icon of the design language, drawn from the drawable [id]. */
class BrisariaIcon(@DrawableRes val id: Int)

interface BrisariaIcons {
    val info: BrisariaIcon
    val search: BrisariaIcon
    val autofill: BrisariaIcon
}

private object BrisariaIconsImpl : BrisariaIcons {
    override val info = BrisariaIcon(R.drawable.ic_exclamation_in_circle)
    override val search = BrisariaIcon(R.drawable.ic_search_grey)
    /** The arrow that copies a search result into the query. */
    override val autofill = BrisariaIcon(R.drawable.ic_arrow_diagonal_left_up)
}

val brisariaIcons: BrisariaIcons = BrisariaIconsImpl
