package app.brisaria.android.old.activity

/**
 * A comparator to sort indexed navigation bar entries by their
 * position.
 */
class NavBarPositionComparator<T> : Comparator<Any?> {
    /**
     * Both arguments must be IndexedValue wrapping NavBarEnum, otherwise the casts throw.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            ((a as IndexedValue<*>).value
                as TabbedMainActivity.NavBarEnum).position, ((b as IndexedValue<*>).value
                as TabbedMainActivity.NavBarEnum).position
        )
}
