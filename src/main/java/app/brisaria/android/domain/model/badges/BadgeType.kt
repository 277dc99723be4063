/*
 * Closed set of badge kinds used by business logic, so a when over BadgeType can cover every case
 * without an else.
 */
package app.brisaria.android.domain.model.badges

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

/**
 * Class intended to represent (in the business logic) the [BadgeItem.globalLeader], [BadgeItem.countryLeader], [BadgeItem.streakMonths] fields.
 */
sealed class BadgeType {

    @DataClassGenerate(
        equalsHashCode = Mode.KEEP,
        toString_uniqueJvmName = Mode.OMIT,
    )
    data class ImagesMilestone(
        val amount: Int,
    ) : BadgeType()

    /**
     * A single object, since this badge carries no data.
     */
    object GlobalLeader : BadgeType()

    @DataClassGenerate(
        equalsHashCode = Mode.KEEP,
        toString_uniqueJvmName = Mode.OMIT,
    )
    /**
     * Data class, so two badges with the same country string are equal.
     */
    data class CountryLeader(val country: String) : BadgeType()

    @DataClassGenerate(
        equalsHashCode = Mode.KEEP,
        toString_uniqueJvmName = Mode.OMIT,
    )
    /**
     * Holds a streak length in months, like BadgeItem.streakMonths.
     */
    data class StreakHolder(
        val streakMonth: Int,
    ) : BadgeType()
}
