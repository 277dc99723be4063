/*
 * Keeps one app-wide record of the user's organizations and the chosen one, stored as a cached
 * JSON list plus shared preferences and published through two state flows. A successful fetch
 * stores the server's organization nodes and rereads the cache, which rebuilds the list with the
 * default first and resolves the active organization from the saved id; selecting an organization
 * reuses that resolution.
 */
package app.brisaria.android.domain.controller.organization

import android.annotation.SuppressLint
import android.content.Context
import androidx.preference.PreferenceManager
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.organization.Organization.Companion.DEFAULT_ORGANIZATION
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.BrisariaApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

@SuppressLint("StaticFieldLeak")
object OrganizationControllerImpl : OrganizationController {

    /**
     * Single-entry list used both as the starting value and as the reset value after clearing.
     */
    private val defaultOrgsList = listOf(DEFAULT_ORGANIZATION)
    private val _activeOrganization = MutableStateFlow<Organization?>(null)
    override val activeOrganization = _activeOrganization.asStateFlow()
    private val _organizationsList = MutableStateFlow(defaultOrgsList)
    override val organizationsList = _organizationsList.asStateFlow()

    /**
     * Loads the cached organizations on the IO dispatcher at first access, so until that finishes
     * the list holds only the default and the active value is null.
     */
    init {
        ParentController.applicationScope.launch(Dispatchers.IO) { readOrganizations() }
    }

    private val brisariaServerFacade = BrisariaServerFacade()

    private val context: Context = BrisariaApplication.appContext

    override suspend fun fetchOrganizations(accessToken: String, userKey: String): OrganizationController.Response {

        val orgsResponse = try {
            brisariaServerFacade.fetchOrganizations(userKey, accessToken)
        } catch (e: IOException) {
            return OrganizationController.Response.Error(errorCode = -1, "Organizations fetch IOException")
        }

        if (!orgsResponse.isSuccessful) {
            // Closes the unsuccessful response and reports its HTTP code and message.
            orgsResponse.close()
            return OrganizationController.Response.Error(orgsResponse.code, orgsResponse.message)
        }

        try {
            orgsResponse.body?.let {
                it.string()?.let { orgsResponseString ->
                    val responseJson = JSONObject(orgsResponseString)
                    // Walks data.fetch__User.organizations.nodes; any missing key or wrong type
                    // throws JSONException, which is caught below and turned into an Error.
                    val userJson = responseJson.getJSONObject("data").getJSONObject("fetch__User")
                    val organizationsArray = userJson.getJSONObject("organizations")
                    val nodeArray = organizationsArray.getJSONArray("nodes")

                    val organizationsString = nodeArray.toString()

                    // Stores the raw nodes array and rebuilds both flows from that stored copy; a
                    // null body or body string skips this and still returns Success.
                    Utils.saveOrganizations(context, organizationsString)
                    readOrganizations()
                }
            }
        } catch (eIO: IOException) {
            BrisariaLogger.w(javaClass.canonicalName, "IOException getting organizations from API", eIO)
            return OrganizationController.Response.Error(orgsResponse.code, orgsResponse.message)
        } catch (eJSON: JSONException) {
            BrisariaLogger.w(javaClass.canonicalName, "JSONException getting organizations from API", eJSON)
            return OrganizationController.Response.Error(orgsResponse.code, orgsResponse.message)
        }

        return OrganizationController.Response.Success
    }

    override suspend fun selectNewActiveOrganization(organization: Organization) {
        saveActiveOrg(organization)
        // Saving first lets the resolver find the new id; if the organization is not in the
        // current list, the id is removed and null is emitted.
        updateActiveOrganization()
    }

    override suspend fun clearCachedOrganizations() {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .remove("pref_key_active_organization_id")
            .remove("pref_key_active_organization_name")
            .remove("pref_key_active_organization_type")
            .apply()

        // Resets the flows to the default-only list and no active organization, so currentMapOrg
        // falls back to the default.
        _organizationsList.emit(defaultOrgsList)
        _activeOrganization.emit(null)
    }

    /**
     *  Private Methods
     */

    private suspend fun readOrganizations() {
        val organisationsList: List<Organization> = fullOrganizationsList()

        // Flags membership when the user has at least one organization besides the default: two
        // cached organizations give a list of three, so true.
        AnalyticsManager.analytics.setOrgMemberProperty(organisationsList.size > 1)

        _organizationsList.emit(organisationsList)
        updateActiveOrganization()
    }

    /**
     * Prepends the default to the cached organizations, e.g. cached [A, B] becomes [DEFAULT, A,
     * B].
     */
    private fun fullOrganizationsList(): List<Organization> =
        Utils.getUserOrganizations(context).toMutableList().apply { add(0, DEFAULT_ORGANIZATION) }

    /**
     * Updates the Active Organization.
     * - Reads the previous Active Organization from persistent cache.
     * - Recovers the organization from the current list of Organizations.
     * - Updates the Flow so that all subscribers react to the detected change.
     *
     * If the persisted organization is no longer available, it will be removed and defaulted to
     * DEFAULT_ORGANIZATION until the user manually selects a new one.
     */
    private suspend fun updateActiveOrganization() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val orgs = fullOrganizationsList()
        // A size of one means no cached organizations, so the default is saved and the lookup
        // below finds it.
        if (orgs.size == 1) {
            // There is only the DEFAULT_ORGANIZATION available. Let's just select it by convenience.
            saveActiveOrg(orgs[0])
        }

        // With no saved id the default's key is used, which matches the first entry of the full
        // list.
        val activeOrgKey = preferences.getString("pref_key_active_organization_id", DEFAULT_ORGANIZATION.key)
        var activeOrg: Organization? = null
        activeOrgKey?.let { activeOrg = fullOrganizationsList().firstOrNull { it.key == activeOrgKey } }

        // If there is some active org key saved in preferences but can't find the Organization
        // matching the key in Orgs List then remove it from cache and set activeOrg to null.
        // This will enforce the DEFAULT_ORGANIZATION value.
        if (activeOrg == null) {
            preferences.edit()
                .remove("pref_key_active_organization_id")
                .apply()
        }

        // Emits null when the saved id matched nothing, after removing that id so the next
        // resolution starts from the default key.
        _activeOrganization.emit(activeOrg)
    }

    private fun saveActiveOrg(organization: Organization) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        preferences.edit()
            .putString("pref_key_active_organization_id", organization.key)
            .putString("pref_key_active_organization_name", organization.name)
            .putBoolean("pref_key_active_organization_type", organization.isPrivateRepository)
            .apply()
    }
}
