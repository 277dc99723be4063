package app.brisaria.android.common.java

/**
 * A ref-counted resource class.
 */
class RefCountedAutoCloseable<T : AutoCloseable>(closableObject: T?) : AutoCloseable {

    private var countedObject: T? = closableObject

    private var referenceCounter: Int = 0

    /**
     * The creator holds the first reference; null is rejected.
     */
    init {
        if (closableObject == null) {
            throw NullPointerException("You can't have a closable Null");
        } else {
            referenceCounter = 1
        }
    }

    @Synchronized
    override fun close() {
        // Once released, further closes do nothing, so the object is never closed twice.
        if (referenceCounter == 0) {
            return
        }
        --referenceCounter
        // Only the last release closes the wrapped object; its failure is rethrown as
        // RuntimeException, and the object is dropped either way.
        if (referenceCounter <= 0) {
            try {
                if (countedObject == null) {
                    throw IllegalStateException("counted object can't be null on close")
                }
                countedObject!!.close()
            } catch (e: Exception) {
                throw RuntimeException(e)
            } finally {
                countedObject = null
            }
        }
    }

    /** Gets a reference to inner object. The reference counter is incremented. If we close before
     * the users closes the original reference requested, we'll return null.
     *
     * Don't close the reference you get from this method.
     *
     * @return the original object and increments the ref counter
     */
    @Synchronized
    fun getAndRetain(): T? {
        // After the final release no new reference can be taken.
        if (referenceCounter == 0) {
            return null
        }
        ++referenceCounter
        return countedObject
    }

    @Synchronized
    fun get(): T? {
        return countedObject
    }
}
