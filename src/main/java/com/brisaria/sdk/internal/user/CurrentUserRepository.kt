/*
 * Keeps the signed-in MAPUser both in memory and in the default shared preferences under three
 * keys. create writes both, and delete clears both. read rebuilds the user from preferences only
 * when all three values are present, and otherwise returns whatever currentUser already holds,
 * which may be null.
 */
package com.brisaria.sdk.internal.user

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.brisaria.sdk.metadata.MAPUser

object CurrentUserRepository {

    const val USERNAME_PREF = "UsernamePreference"
    const val USERKEY_PREF = "UserKeyPreference"
    const val USERTOKEN_PREF = "UserTokenPreference"

    @JvmField
    var currentUser: MAPUser? = null

    @JvmStatic
    fun create(context: Context, user: MAPUser) {
        currentUser = user

        // apply() writes to disk asynchronously, so currentUser is set first and is visible at
        // once.
        getDefaultSharedPreferences(context).edit()
            .putString(USERNAME_PREF, user.username)
            .putString(USERKEY_PREF, user.userKey)
            .putString(USERTOKEN_PREF, user.accessToken)
            .apply()
    }

    @JvmStatic
    fun read(context: Context): MAPUser? {
        getDefaultSharedPreferences(context).apply {
            val username = getString(USERNAME_PREF, null)
            val userKey = getString(USERKEY_PREF, null)
            val accessToken = getString(USERTOKEN_PREF, null)

            // If any key is missing, currentUser keeps its earlier value instead of being reset to
            // null.
            if (username != null && userKey != null && accessToken != null) {
                currentUser = MAPUser(
                    username = username,
                    userKey = userKey,
                    accessToken = accessToken
                )
            }
        }

        return currentUser
    }

    @JvmStatic
    fun delete(context: Context) {
        currentUser = null

        getDefaultSharedPreferences(context).edit()
            .remove(USERNAME_PREF)
            .remove(USERKEY_PREF)
            .remove(USERTOKEN_PREF)
            .apply()
    }

    private fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
