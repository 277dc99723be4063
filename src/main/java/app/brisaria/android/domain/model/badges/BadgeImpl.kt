/*
 * Plain holder that pairs a badge type with its drawable resource.
 */
package app.brisaria.android.domain.model.badges

import androidx.annotation.DrawableRes

class BadgeImpl(
    override val type: BadgeType,
    @DrawableRes
    override val image: Int
) : Badge
