/*
 * Sets an upper bound of 160 characters on a user description.
 */
package app.brisaria.android.common.constants

object UserDescriptionRequirements {
    const val maxUserDescriptionLength = 160
}
