/*
 * Capture modes, each with a numeric code and a flag that is true only for TIME and DISTANCE;
 * getMode maps codes back.
 */
package app.brisaria.android.domain.model.capture

enum class Mode constructor(val value: Int, val autoMode: Boolean) {
    MANUAL(value = 1, autoMode = false),
    TIME(value = 2, autoMode = true),
    DISTANCE(value = 3, autoMode = true);

    companion object {
        /**
         * Linear search over all values: getMode(2) gives TIME, while a code such as 0 throws.
         */
        fun getMode(value: Int): Mode {
            return values().find { it.value == value }
                    ?: throw IllegalArgumentException("Unknown mode value $value")
        }
    }

    override fun toString(): String {
        return when (this) {
            MANUAL -> "Manual"
            TIME -> "Time"
            DISTANCE -> "Distance"
        }
    }
}
