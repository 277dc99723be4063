/*
 * Drives the main activity's left navigation drawer: it finds the drawer views, fills the list
 * with three entries and sends taps to settings, the forum web page, or logout/login. While the
 * activity is started it follows the user-state flow, records whether the user is logged in and
 * rebuilds the list so the third entry reads logout or login. It keeps its own opened/closed
 * state, which is set both by its open and close calls and by the drawer listener, and
 * toggleDrawer picks an action from it. The view lookups run in property initializers, so the
 * activity's layout must already be set.
 */
package app.brisaria.android.old.drawer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.old.activity.TabbedMainActivity
import com.bumptech.glide.Glide
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class NavigationDrawerHandler(private val activity: TabbedMainActivity) {
  companion object {
    private val TAG = NavigationDrawerHandler::class.java.canonicalName
  }

  private val drawerLayout: DrawerLayout =
    activity.findViewById<DrawerLayout>(R.id.drawer_layout)
  private val drawerList: ListView =
    drawerLayout.findViewById<ListView>(R.id.left_drawer)
  private val userName: TextView =
    drawerLayout.findViewById<TextView>(R.id.profile_username)
  private val userImage: ImageView =
    drawerLayout.findViewById<ImageView>(R.id.card_image)

  /**
   * Starts as true until the first flow value arrives, and decides the third entry's label and
   * action.
   */
  private var signedIn: Boolean = true

  init {
    // The list is first filled here, when the flow emits; collectLatest drops unfinished handling
    // of an older state when a newer one arrives.
    activity.lifecycleScope.launchWhenStarted {
      UserStateControllerImpl.userStateFlow.collectLatest { state ->
        signedIn = state is UserState.LoggedIn
        invalidate()
      }
    }

    drawerList.setOnItemClickListener { _, _, position, _ ->
      onItemClicked(position)
    }

    drawerLayout.addDrawerListener(object: DrawerLayout.DrawerListener {
      override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
      }

      // Keeps the state right when the user swipes the drawer, so toggleDrawer does not act on a
      // stale value.
      override fun onDrawerOpened(drawerView: View) {
        setDrawerState(State.OPENED)
      }

      override fun onDrawerClosed(drawerView: View) {
        setDrawerState(State.CLOSED)
      }

      override fun onDrawerStateChanged(newState: Int) {
      }
    })
  }

  fun setHeader(imageUrl: String?) {
    // A null URL shows the default avatar directly; for a URL, Glide's fallback and error images
    // cover a null model or a failed load.
    if (imageUrl == null) {
      userImage.setImageResource(R.drawable.ic_empty_avatar)
    } else {
      Glide.with(activity).load(imageUrl)
          .fallback(R.drawable.ic_empty_avatar)
          .error(R.drawable.ic_empty_avatar)
          .into(userImage)
    }
  }

  fun setUserName(userName: String) {
    this.userName.text = userName
  }

  private fun onItemClicked(position: Int) {
    BrisariaLogger.d(TAG, "onItemClick() $position")
    // Positions follow the item order built in invalidate, so the two must change together; any
    // other position does nothing.
    when (position) {
      0 -> activity.openSettings()
      1 -> openForumPage()
      2 -> {
        if (signedIn) {
          activity.logoutUser()
        } else {
          // Runs in a coroutine that only proceeds once the activity is at least started.
          activity.lifecycleScope.launchWhenStarted {
            UserStateControllerImpl.resetToLogin()
          }
        }
      }
    }
  }

  private fun openForumPage() {
    val openForumInBrowserIntent = Intent(Intent.ACTION_VIEW)
    openForumInBrowserIntent.data = Uri.parse("https://forum.brisaria.com/")
    // Without this catch, a device with no app that can open the URL would crash here.
    try {
      activity.startActivity(openForumInBrowserIntent)
    } catch (e: ActivityNotFoundException) {
      // No app is available to open the link.
      BrisariaLogger.i(TAG, "No activity", e)
    }
  }

  enum class State {
    OPENED, CLOSED
  }

  var state = State.CLOSED
    private set

  fun setDrawerState(state: State) {
    this.state = state
  }

  fun toggleDrawer() {
    when (state) {
      State.CLOSED -> openDrawer()
      State.OPENED -> closeDrawer()
    }
  }

  fun setAvailable(available: Boolean) {
    // Closing first means locking leaves the drawer shut rather than locked open.
    closeDrawer()

    // Set the drawer lock state
    drawerLayout.setDrawerLockMode(
      if (available) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
  }

  private fun openDrawer() {
    // State is set before the animation; the listener sets it again when the drawer finishes
    // opening.
    setDrawerState(State.OPENED)
    drawerLayout.openDrawer(GravityCompat.START, true)
  }

  fun closeDrawer() {
    BrisariaLogger.v(TAG, "closeDrawer()")
    setDrawerState(State.CLOSED)
    drawerLayout.closeDrawer(GravityCompat.START, true)
  }

  internal fun invalidate() {
    val navItems = mutableListOf<ListItem>()
    navItems.add(ListItem(activity.getString(R.string.settings), R.drawable.ic_settings))
    navItems.add(ListItem(activity.getString(R.string.forum), R.drawable.ic_forum))
    navItems.add(ListItem(activity.getString(
      if (signedIn) R.string.logout else R.string.login), R.drawable.ic_logout))

    // A new adapter is built on every call, so the list always matches the current signed-in
    // value.
    drawerList.adapter = NavigationDrawerAdapter(activity, navItems.toTypedArray())
    drawerList.invalidate()
  }
}
