package app.brisaria.android.domain.controller.badges

import androidx.compose.runtime.internal.StabilityInferred

import app.brisaria.android.domain.model.badges.Badge
import app.brisaria.android.domain.model.badges.BadgeImpl
import app.brisaria.android.domain.model.badges.BadgeItem
import app.brisaria.android.domain.model.badges.BadgeType
import app.brisaria.android.domain.model.profile.Profile

@StabilityInferred(parameters = 0)
object BadgesRules {
    enum class BadgeTypeEnum {
        CountryLeader,
        GlobalLeader,
        ImagesMilestone,
        StreakHolder
    }

    /**
     * Ascending thresholds. Every value at or below the profile's image count is granted, so 1500
     * images yields 10, 100 and 1000.
     */
    private val imagesMilestones = listOf(
        10, 100, 1000, 10000, 100000, 500000, 1000000, 10000000, 50000000
    )

    /**
     * Creates a set of badges based on the badge item and profile.
     * The rules of each badge are defined in the badgesFromItem method.
     */
    fun createBadgesSet(badgeItem: BadgeItem? = null, profile: Profile? = null): Set<Badge> {
        // Each type adds its own badges, and merging into one set keeps equal badges only once.
        return BadgeTypeEnum.values().flatMap { badgesFromItem(badgeItem, it, profile) }.toSet()
    }

    /**
     * Generates all possible badges for the given badge type.
     * For example, country leader badges are generated for every listed country.
     */
    private fun badgesFromItem(badgeItem: BadgeItem?, type: BadgeTypeEnum, profile: Profile?): Set<Badge> =
        when (type) {
            // One badge per listed country. A null item or list gives none.
            BadgeTypeEnum.CountryLeader ->
                badgeItem?.countryLeader?.map {
                    BadgeImpl(BadgeType.CountryLeader(it), 0)
                }?.toSet()
                    ?: emptySet()
            BadgeTypeEnum.GlobalLeader ->
                if (badgeItem?.globalLeader == true)
                    setOf(BadgeImpl(BadgeType.GlobalLeader, 0))
                else emptySet()
            BadgeTypeEnum.ImagesMilestone ->
                profile?.images?.let { images ->
                    imagesMilestones.filter { it <= images }
                        .map { BadgeImpl(BadgeType.ImagesMilestone(it), 0) }
                        .toSet()
                } ?: emptySet()
            BadgeTypeEnum.StreakHolder ->
                if ((badgeItem?.streakMonths ?: 0) > 0) {
                    // Reached only after the count read above was positive.
                    setOf(BadgeImpl(BadgeType.StreakHolder(badgeItem?.streakMonths!!), 0))
                } else emptySet()
        }
}
