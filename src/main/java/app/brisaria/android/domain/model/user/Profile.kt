/*
 * Builds a user profile in steps: createFromProfileResponse maps the account response, then the
 * two copy methods change that same instance and return it, so the calls can be chained.
 */
package app.brisaria.android.domain.model.user

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.KEEP)
data class Profile(
	var images: Int? = null,
	var distance: Double? = null,
	var name: String,
	var key: String,
	var about: String? = null,
	var avatarURL: String? = null,
	var email: String? = null,
	var sequences: Int = 0
) {

	companion object {
		/**
		 * Copies all eight properties into a new instance, so later in-place copy calls change
		 * only one of the two.
		 */
		fun cloneFromProfile(profile: Profile): Profile {
			return Profile(
				images = profile.images,
				distance = profile.distance,
				name = profile.name,
				key = profile.key,
				about = profile.about,
				avatarURL = profile.avatarURL,
				email = profile.email,
				sequences = profile.sequences
			)
		}

		/**
		 * Throws IllegalStateException if name or key is null; images and distance stay null and
		 * sequences stays 0.
		 */
		fun createFromProfileResponse(response: ProfileResponse): Profile {
			return Profile(
				name = response.name ?: throw IllegalStateException("Profile name can't be null in response"),
				key = response.key ?: throw IllegalStateException("Profile key can't be null in response"),
				about = response.about,
				avatarURL = response.avatarURL,
				email = response.email
			)
		}
	}

	fun copyFromFeedCountResponce(response: FeedCountResponse): Profile {
		sequences = response.sequences ?: 0
		return this
	}

	/**
	 * Overwrites both fields even when they are null, unlike the feed count, which falls back to
	 * 0.
	 */
	fun copyFromLeaderboardResponse(response: LeaderboardStatResponse): Profile {
		images = response.images
		distance = response.distance
		return this
	}
}
