/*
 * A card item that pairs a Profile with an email. Equality and hashing are written out field by
 * field, so only these two fields decide whether two items match.
 */
package app.brisaria.android.old.profile

import app.brisaria.android.domain.model.user.Profile
import app.brisaria.android.old.cards.CardItem

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString_uniqueJvmName = Mode.OMIT)
data class ProfileCardItem(var profile: Profile, var email: String) : CardItem() {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is ProfileCardItem) {
      return false
    }
    val it_ = other
    if (!profile.equals(it_.profile)) {
      return false
    }
    if (!email.equals(it_.email)) {
      return false
    }
    return true
  }

  /**
   * The hash starts at 0 and folds in profile, then email, with a multiplier of 31. It uses the
   * same two fields as equals, so equal items hash alike.
   */
  override fun hashCode(): Int {
    var result = 0
    result = result * 31 + profile.hashCode()
    result = result * 31 + email.hashCode()
    return result
  }
}
