package app.brisaria.android.common.android.view.geo

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import app.brisaria.android.domain.model.location.SearchedMapLocation
import com.brisaria.app.R

/**
 * Class which implements the standard [BaseAdapter], but also
 * implements filter logic returned by [Filterable.getFilter]
 *
 * For the autocomplete view it is important that the [android.widget.Adapter] implements the
 * [Filterable] interface. Otherwise the adapter with the appropriate list of objects
 * will NOT be displayed.
 */
@Suppress("ktlint:standard:property-naming")
class GeoSearchAdapter(
    private val searchService: SearchService,
) : BaseAdapter(),
    Filterable {
    private val items: MutableList<SearchedMapLocation> = mutableListOf()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val context = parent.context
        val textView = TextView(context)
        textView.text = items[position].name
        val padding =
            context.resources
                .getDimension(R.dimen.search_list_item_padding)
                .toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.search_list_item_text_size),
        )
        return textView
    }

    /**
     * @return a [Filter] to control the object list depending
     * on the autocomplete view
     */
    override fun getFilter(): Filter =
        object : Filter() {
            // The Filter runs this off the main thread, which is why the worker-thread search can
            // be called here.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // Skip the autocomplete filtering
                // if there is nothing to search for
                if (constraint.isNullOrBlank()) {
                    // Count stays 0, so publishResults invalidates instead of replacing the items.
                    return results
                }
                val matchedLocations = searchService.searchFor(constraint.toString())
                results.values = matchedLocations
                results.count = matchedLocations.size
                return results
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?,
            ) {
                // Items are replaced only when there are results; an empty search keeps the old
                // list and only invalidates the view.
                if (results != null && results.count > 0) {
                    items.clear()
                    // Unchecked cast; performFiltering stores only the search service's list here.
                    items.addAll(results.values as List<SearchedMapLocation>)
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }

    override fun getCount(): Int = items.size

    /**
     * Out-of-range positions return null, and the view's click listener ignores them.
     */
    override fun getItem(position: Int) = if (position < items.size) items[position] else null

    override fun getItemId(position: Int) = 0L
}
