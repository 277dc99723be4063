/*
 * Static helpers for an older activity layer: a network check, recursive file deletion, storage of
 * the user's organizations as a JSON string in the default shared preferences, and a modal alert.
 * saveOrganizations writes and getUserOrganizations reads the same preference key, and reading
 * uses the single Gson instance kept in this object. The helpers do not depend on each other and
 * can be called in any order.
 */
package app.brisaria.android.old.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.WindowManager
import androidx.preference.PreferenceManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.organization.OrganizationImpl
import com.google.gson.Gson
import java.io.File

object Utils {
    /**
     * Check the current online status
     */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        // Any exception from the service lookup is logged as a warning and reported as offline
        // instead of being thrown.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager
            val networkInfo = connectivityManager?.activeNetworkInfo
            // A missing manager or no active network gives false, and a network that is still
            // connecting counts as online.
            networkInfo?.isConnectedOrConnecting == true
        } catch (e: Exception) {
            BrisariaLogger.w("Can't check online status", e)
            false
        }
    }

    /**
     * Force delete a folder/file including all its contents
     */
    @JvmStatic
    fun cascadingDelete(dir: File) {
        if (!dir.exists()) return
        if (!dir.isDirectory) {
            dir.delete()
            return
        }
        // list() returns null when the directory cannot be read, so the children are skipped and
        // only the final delete is tried.
        dir.list()?.forEach { childName ->
            val child = File(dir, childName)
            cascadingDelete(child)
            child.delete()
        }
        // A directory can only be deleted once it is empty, so this comes after every child has
        // been removed.
        dir.delete()
    }

    /**
     * Stores the user's organizations as JSON
     */
    @JvmStatic
    fun saveOrganizations(context: Context, orgsJson: String?) {
        // A null orgsJson removes the key, so a later read falls back to the "[]" default. apply()
        // writes in the background.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("pref_current_organizations", orgsJson)
            .apply()
    }

    @JvmStatic
    fun getUserOrganizations(context: Context): List<Organization> {
        val result = ArrayList<Organization>()
        // If the stored JSON is null or not a list, the cast fails and an empty list is returned.
        val fromJson = gson.fromJson(
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_current_organizations", "[]"),
            List::class.java
        ) as? List<Map<String, Any?>> ?: return result
        for (map in fromJson) {
            // Entries without a string "id" are dropped. A missing photo URL becomes "", a missing
            // name becomes "=", and the description may stay null.
            val orgId = map["id"] as? String ?: continue
            result.add(
                OrganizationImpl(
                    map["profile_photo_url"] as? String ?: "",
                    map["name"] as? String ?: "=",
                    map["description"] as? String,
                    orgId,
                    true,
                )
            )
        }
        result.sortWith(OrganizationImpl.BRISARIA_FIRST_AZ_ORDER_COMPARATOR)
        return result
    }

    @JvmStatic
    fun buildAlert(context: Context?, textId: Int, neutralButtonTextId: Int) {
        val builder = AlertDialog.Builder(context)
        // The dialog can't be cancelled by back or outside taps. The neutral button, which has no
        // listener, just closes it.
        builder.setMessage(textId)
            .setCancelable(false)
            .setNeutralButton(neutralButtonTextId, null)
        val dialog = builder.create()
        val window = dialog.window
        // A non-Activity context has no activity window, so the dialog is raised as an application
        // overlay.
        if (window != null && context !is Activity) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        }
        dialog.show()
    }

    private val gson = Gson()
}
