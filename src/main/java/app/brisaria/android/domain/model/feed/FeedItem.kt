/*
 * Gson-mapped feed entry: top-level metadata plus an optional nested card whose sections may each
 * carry text, an image, a large image, an image grid, a call to action or info lines. Gson fills
 * every field by reflection from the key in its SerializedName, and a key missing from the JSON
 * leaves that field at its initializer. The companion adds two string constants and a comparator
 * ordering items by descending creation time.
 */
package app.brisaria.android.domain.model.feed

import app.brisaria.android.old.cards.CardItem
import com.google.gson.annotations.SerializedName
import java.util.Comparator

class FeedItem : CardItem() {
    @field:SerializedName("type")
    var type: String? = null

    @field:SerializedName("status")
    var status: String? = null

    @field:SerializedName("image_id")
    var imageId: String? = null

    @field:SerializedName("thumb_url")
    var thumbUrl: String? = null

    /**
     * The private setter only stops Kotlin callers; Gson writes the backing field directly, so
     * this is still filled during parsing.
     */
    @field:SerializedName("level2")
    var level2: Level2? = null
        private set

    /**
     * Both counters stay 0 when the JSON omits their keys.
     */
    @field:SerializedName("item_count")
    var itemCount: Long = 0

    @field:SerializedName("created_at_seconds")
    var createdAtSeconds: Long = 0

    class Level2 {
        @field:SerializedName("feed_item_typ")
        var feed_item_type = 0
            private set

        @field:SerializedName("card")
        var card: FeedItemLevel2Card? = null
            private set
    }

    class FeedItemLevel2Card {
        @field:SerializedName("object_type")
        var object_type: String? = null

        @field:SerializedName("object_key")
        var object_key: String? = null

        /**
         * Starts empty, so a card parsed without a sections key still yields a list.
         */
        @field:SerializedName("sections")
        var sections: List<Section> = ArrayList()

        @field:SerializedName("header")
        var header: String? = null

        @field:SerializedName("image_key")
        var image_key: String? = null
    }

    class Section : CardItem() {
        @field:SerializedName("text")
        var text: Text? = null

        @field:SerializedName("image")
        var image: Image? = null

        @field:SerializedName("header")
        var header: String? = null

        @field:SerializedName("subheader")
        var subheader: String? = null

        @field:SerializedName("large_image")
        var large_image: LargeImage? = null

        @field:SerializedName("imageGrid")
        var imageGrid: ImageGrid? = null

        @field:SerializedName("cta")
        var cta: Cta? = null

        @field:SerializedName("infoImages")
        var infoImages: Images? = null

        @field:SerializedName("infos")
        var infos: Info? = null
    }

    class ImageGrid {
        @field:SerializedName("captions")
        var captions: List<String>? = null

        @field:SerializedName("columns")
        var columns: Int? = null

        @field:SerializedName("imageWithCaptions")
        var imageWithCaptions: List<ImageWithCaption>? = null
    }

    class Text {
        @field:SerializedName("lines")
        var lines: List<String>? = null
    }

    class Image {
        @field:SerializedName("image_key")
        var image_key: String? = null
    }

    class ImageWithCaption {
        @field:SerializedName("key")
        var key: String? = null

        @field:SerializedName("captions")
        var captions: List<String>? = null
    }

    class Info {
        @field:SerializedName("lines")
        var lines: List<Line>? = null

        /**
         * Declared inner, so each Line holds a reference to an enclosing Info.
         */
        inner class Line {
            @field:SerializedName("description")
            var description: String? = null

            /**
             * Typed Any because the JSON value may be of any kind; Gson's default mapping makes
             * numbers Double, so 3 arrives as 3.0, objects become LinkedTreeMap and arrays List.
             */
            @field:SerializedName("value")
            var value: Any? = null
        }
    }

    class LargeImage {
        @field:SerializedName("key")
        var key: String? = null
        @field:SerializedName("caption")
        var caption: String? = null
    }

    class Images {
        @field:SerializedName("image_keys")
        var image_keys: List<String>? = null
        @field:SerializedName("more")
        var more: String? = null
    }

    class Cta {
        @field:SerializedName("value")
        var value: String? = null
        @field:SerializedName("link")
        var link: String? = null
    }

    companion object {
        const val TYPE_UPLOAD = "UPLOAD"
        const val FINISHED_STATUS = "FINISHED"

        // Newest first
        val createdAtComparator: Comparator<CardItem> = Comparator { lhs: CardItem, rhs: CardItem ->
            val left = lhs as FeedItem
            // Both casts are unchecked, so sorting any list holding a CardItem that is not a
            // FeedItem, such as a Section, throws ClassCastException.
            val right = rhs as FeedItem
            // Comparing right to left reverses the natural order: items at 100 and 200 seconds
            // sort as 200 then 100, and equal seconds give 0.
            right.createdAtSeconds.compareTo(left.createdAtSeconds)
        }
    }
}
