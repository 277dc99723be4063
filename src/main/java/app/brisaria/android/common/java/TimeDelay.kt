package app.brisaria.android.common.java

/**
 * A simple class to represent a time delay
 */
object TimeDelay {

    fun inSeconds(seconds:Long):Delay{
        // Seconds become milliseconds, e.g. inSeconds(5) gives 5000.
        return Delay(seconds * 1000)
    }

    class Delay(private val durationInMillis: Long) {
        val asMillis: Long
            get() = durationInMillis
    }
}
