/*
 * An autocomplete field for map locations: setSearchService builds the GeoSearchAdapter that
 * filters suggestions, and a chosen suggestion goes to the callback set by onLocationSelected. A
 * close icon at the trailing edge empties the text when released.
 */
package app.brisaria.android.common.android.view.geo

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.content.ContextCompat
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.location.SearchedMapLocation
import com.brisaria.app.R

class GeocoderAutoCompleteViewBrisaria(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatAutoCompleteTextView(context, attrs) {
    private lateinit var geoSearchAdapter: GeoSearchAdapter

    private var listener: ((SearchedMapLocation) -> Unit)? = null


    init {
        setLines(DEFAULT_NUMBER_OF_LINES)
        // A null item, meaning a position past the list end, leaves the handler without calling
        // the listener.
        onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                listener?.invoke(geoSearchAdapter.getItem(position) ?: return@OnItemClickListener)
            }

        val imgClearButton: Drawable? = ContextCompat.getDrawable(context,R.drawable.ic_close)
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null)
        setOnTouchListener { v, event ->
            val et = v as GeocoderAutoCompleteViewBrisaria
            val x = event.x
            // A touch hits the icon when x lies beyond width minus right padding minus icon width,
            // e.g. width 400, padding 16 and icon 48 give x > 336.
            if (imgClearButton != null
                && imgClearButton.isVisible
                && et.compoundDrawables[2] != null
                && (
                    x > (
                        et.width
                            - et.paddingRight
                            - imgClearButton.intrinsicWidth
                    )
                ) // clicked on clear icon
            ) {
                if (event.action == MotionEvent.ACTION_UP) {
                    BrisariaLogger.v(
                        TAG,
                        "click on location clear",
                    )
                    this@GeocoderAutoCompleteViewBrisaria.setText("")
                }
                // Every touch on the icon is consumed, so the field's own touch handling does not
                // run; only the release clears the text.
                return@setOnTouchListener true
            }
            false
        }
    }

    fun setSearchService(searchService: SearchService) {
        geoSearchAdapter = GeoSearchAdapter(searchService)
        setAdapter(geoSearchAdapter)
    }

    /**
     * Replaces any earlier callback, since only one listener is held.
     */
    fun onLocationSelected(listener: (SearchedMapLocation) -> Unit){
        this.listener = listener

    }

    companion object {
        private const val DEFAULT_NUMBER_OF_LINES = 1

        internal val TAG = GeocoderAutoCompleteViewBrisaria::class.java.simpleName
    }

}
