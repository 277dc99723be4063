/*
 * Base fragment for profile screens. onViewCreated binds the header views and sets a placeholder
 * distance label for the locale; assigning profile then fills in the name, about text, distance,
 * photo count and avatar. onResume attaches the app-bar leaderboard click to the subclass's
 * openLeaderboard, and onPause detaches it. Subclasses supply setupViews and openLeaderboard and
 * must assign profile only after onViewCreated, because the setter writes to lateinit views.
 */
package app.brisaria.android.old.profile

import android.os.Bundle
import android.view.View
import android.widget.TextView

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.user.Profile
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.common.stats.DistanceUserStat
import app.brisaria.android.presentation.common.stats.DistanceUserStat.Companion.MeasurementUnit
import app.brisaria.android.presentation.common.stats.PhotosUserStat
import app.brisaria.android.presentation.common.stats.isMetricUnits
import app.brisaria.android.presentation.common.stats.toQuantifiedIntRes

import com.bumptech.glide.Glide
import com.brisaria.app.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

abstract class UserProfileFragment : BaseFragment() {

  abstract fun setupViews()

  abstract fun openLeaderboard()

  private lateinit var profileUsername: TextView
  private lateinit var profileAbout: TextView
  private lateinit var profilePhotosCount: TextView
  private lateinit var profileDistanceCount: TextView
  private lateinit var profileDistanceCountLabel: TextView
  private lateinit var profileImage: CircleImageView
  protected var userName: String? = null
  protected var userKey: String? = null

  /**
   * This is read on every access, so a locale change between calls is picked up.
   */
  private val locale: Locale
    get() = Locale.getDefault()

  private val isMetric
    get() = locale.isMetricUnits

  /**
   * Set in onResume and cleared in onPause, so onPause depends on onResume having run first.
   */
  private lateinit var leaderboardView: View

  override fun onResume() {
    super.onResume()
    // The view is looked up on the activity each time, not in this fragment's layout.
    mainActivity.findViewById<View>(R.id.app_bar_leaderboard).apply {
      this.setOnClickListener { openLeaderboard() }
      leaderboardView = this
    }
  }

  override fun onPause() {
    super.onPause()
    leaderboardView.setOnClickListener(null)
  }

  override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
    super.onViewCreated(rootView, savedInstanceState)
    BrisariaLogger.v(TAG, "onViewCreated")
    profileUsername = rootView.findViewById(R.id.profile_username)
    profileAbout = rootView.findViewById(R.id.profile_about)
    profilePhotosCount = rootView.findViewById(R.id.profile_photos_count)
    profileDistanceCount = rootView.findViewById(R.id.profile_distance_count)
    profileDistanceCountLabel = rootView.findViewById(R.id.profile_distance_label)
    // A quantity of 0 picks the plural form used before any distance is known; the locale decides
    // between metres and feet.
    profileDistanceCountLabel.text =
        if (isMetric) {
          resources.getQuantityString(R.plurals.profile_distance_m, 0)
        } else {
          resources.getQuantityString(R.plurals.profile_distance_ft, 0)
        }
    profileImage = rootView.findViewById(R.id.profile_image)
  }

  /**
   * Assigning null updates no views and keeps the previous value, because field is only written
   * inside the let block.
   */
  protected var profile: Profile? = null
    set(value) {
      BrisariaLogger.d(TAG, "Profile loaded")
      value?.let {
        with(it) {
          profileUsername.text = name
          profileAbout.text = about
          // The metre and foot labels use plurals driven by the truncated rawValue, while
          // kilometre and mile use fixed strings.
          distance?.let { d ->
            val distanceStats = DistanceUserStat(d.toDouble(), locale)
            profileDistanceCount.text = distanceStats.prettify()
            profileDistanceCountLabel.text =
                when (distanceStats.measurementUnit) {
                  MeasurementUnit.METER ->
                      resources.getQuantityString(
                          R.plurals.profile_distance_m,
                          distanceStats.rawValue.toLong().toQuantifiedIntRes())
                  MeasurementUnit.KILOMETER -> resources.getString(R.string.profile_distance_km)
                  MeasurementUnit.FOOT ->
                      resources.getQuantityString(
                          R.plurals.profile_distance_ft,
                          distanceStats.rawValue.toLong().toQuantifiedIntRes())
                  MeasurementUnit.MILE -> resources.getString(R.string.profile_distance_mi)
                }
          }
          // The photo count and the avatar are both set only when images is non-null. A null
          // avatarURL or a failed load shows ic_empty_avatar instead.
          images?.let { i ->
            val photosStat = PhotosUserStat(i.toInt())
            profilePhotosCount.text = photosStat.prettify()
            profilePhotosCount.text = photosStat.prettify()
            // Glide is given the application context, so this request follows the application's
            // lifecycle rather than the fragment's.
            Glide.with(BrisariaApplication.appContext)
                .load(avatarURL)
                .fallback(R.drawable.ic_empty_avatar)
                .error(R.drawable.ic_empty_avatar)
                .into(profileImage)
          }
        }
        field = value
      }
    }

  private companion object {
    private val TAG = UserProfileFragment::class.java.canonicalName
  }
}
