/*
 * Loads a user profile in stages and pushes each richer version to a callback. loadProfileData
 * first fetches base info, either by id from the cached current-user profile or by user name. It
 * then merges leaderboard stats and the feed count into it through byCopyingFrom, calling
 * onDataAdded after each successful step. Stats and feed-count failures are logged and skipped, so
 * only a failed base load makes the call fail. For the current user, the cached profile is emitted
 * before any network call, and the merged result is written back to default SharedPreferences as
 * Gson JSON, which cleanData removes.
 */
package app.brisaria.android.data.profile

import android.content.Context
import androidx.preference.PreferenceManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.leaderboard.LeaderboardStatResponse
import app.brisaria.android.data.profile.remote.FeedCountResponse
import app.brisaria.android.data.profile.remote.ProfileResponse
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.model.authentication.Token
import app.brisaria.android.domain.model.profile.Profile
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class ProfileFetcher {

    /**
     * Network calls below go through this one facade; the three okhttp-based loaders receive a raw
     * Response and close it either directly on HTTP failure or by reading the body.
     */
    private val serverProxy = BrisariaServerFacade()

    /**
     * Returns the base-data response, not the merged profile. A caller that wants stats and feed
     * count must take them from onDataAdded, which may be called up to four times: cached, base,
     * stats and feed.
     */
    suspend fun loadProfileData(accessToken: String,
                                userName: String,
                                currentUser: Boolean,
                                context: Context,
                                onDataAdded: (Profile) -> Unit
    ): ProfileController.ProfileResponse {
        BrisariaLogger.v(TAG, "Loading profile")

        // Cached current-user profile, emitted at once so the caller can show it before the
        // network answers; it is also the merge base for the fresh data.
        var copyFromProfile : Profile? = null
        if (currentUser) {
            val oldProfile = readCurrentUserProfile(context)
            copyFromProfile = oldProfile?.also { oldProfile ->
                onDataAdded(oldProfile)
            }
        }

        // A cached key enables the by-id path, which authenticates with the shared
        // AuthenticationControllerImpl token rather than the accessToken argument; without a
        // cache, or for other users, the lookup is by user name.
        val profileBaseResponse : ProfileController.ProfileResponse = if (currentUser && copyFromProfile?.key != null) {
        // we already have current valid profile basic info in the storage
        // we can use it for faster loading
            loadProfileBaseDataById(copyFromProfile.key!!, AuthenticationControllerImpl.accessToken)
        } else {
            loadProfileBaseData(accessToken, userName)
        }


        // Only a successful base load enriches the profile; on Error nothing is emitted or saved
        // and the error is returned as is.
        if (profileBaseResponse is ProfileController.ProfileResponse.Success) {
            // basic profile info is loaded, ask leaderboard stats and feed counters and update if possible
            // and then save all this to pref for usage here

            var addedProfile = copyFromProfile?.byCopyingFrom(profileBaseResponse.profile, true) ?: cloneProfile(profileBaseResponse.profile)
            // With a cache, byCopyingFrom takes fresh fields and keeps cached ones where fresh
            // ones are null, but forceAvatarCopy makes a removed avatar become null instead of
            // reusing the cached URL; without a cache the base profile is copied.
            addedProfile?.let {
                // An empty name aborts with an Error even though the base load succeeded, so
                // stats, feed count and the cache write are skipped, while onDataAdded may already
                // have received the cached profile.
                if (it.name.isEmpty()) {
                    return ProfileController.ProfileResponse.Error(errorMessage = "Profile name is empty")
                }
                onDataAdded(it)
            }

            // Stats are requested with the accessToken argument even on the by-id path. A failed
            // stats or feed-count response leaves addedProfile unchanged and is not reported to
            // the caller.
            val statsResponse = loadProfileStats(addedProfile, accessToken)
            (statsResponse as? ProfileController.ProfileResponse.Success)?.let {
                // Example: if stats come back with images null and a distance set, the merge keeps
                // the previous images and takes the new distance, since
                // copyFromLeaderboardResponse copies response fields as they are and byCopyingFrom
                // falls back on null.
                addedProfile = addedProfile!!.byCopyingFrom(it.profile)
                onDataAdded(addedProfile)
            }

            val feedCountResponse = loadFeedCount(addedProfile!!, accessToken)
            (feedCountResponse as? ProfileController.ProfileResponse.Success)?.let {
                addedProfile = addedProfile!!.byCopyingFrom(it.profile)
                onDataAdded(addedProfile)
            }

            // save the current basic user profile to default preferences

            if (currentUser) {
                // Saved only after all three steps, so the cache holds the most enriched profile
                // this call produced.
                saveCurrentUserProfile(addedProfile!!, context)
            }
        }


        BrisariaLogger.v(TAG, "Profile updated with additional info ${(profileBaseResponse as? ProfileController.ProfileResponse.Success)?.profile}")
        return profileBaseResponse
    }

    /**
     * apply() writes to disk asynchronously, but a read straight after this call in the same
     * process already sees the new value through the in-memory preferences.
     */
    private fun saveCurrentUserProfile(profile: Profile, context : Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(CURRENT_MLY_USER_PROFILE_TAG, serializeToString(profile))
            .apply()
    }

    /**
     * A missing or blank entry yields null, which loadProfileData treats as no cache; the inner
     * return leaves the whole function, not only the let block.
     */
    private fun readCurrentUserProfile(context: Context): Profile? {
        return PreferenceManager.getDefaultSharedPreferences(context).let { preference ->
            preference.getString(CURRENT_MLY_USER_PROFILE_TAG, "")
        }?.let {
            if (it.isBlank()) {
                return null
            } else {
                parseProfile(it)
            }
        }
    }

    // loads arbitrary profile's stats
    private suspend fun loadProfileStats(baseProfile: Profile, accessToken: String): ProfileController.ProfileResponse {
        // An IOException yields an Error with no code or message, unlike an HTTP failure below,
        // which carries both.
        val response : Response
        try {
            response = serverProxy.loadUserLeaderboardStats(baseProfile.key, accessToken)
            BrisariaLogger.v(TAG, "Profile stats loading done")
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't load the user profile stats (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }

        if (!response.isSuccessful) {
            BrisariaLogger.d(TAG, "Profile stats loading response unsuccessful, " + response.message)
            // The body is not read on this path, so the response is closed here to release it.
            response.close()
            return ProfileController.ProfileResponse.Error(response.code, response.message)
        }
        val body = response.body

        val bodyString = try {
            // A null body becomes an empty string, which JSONObject then rejects with
            // JSONException, so it ends as an Error below. string() reads the body fully and
            // closes it.
            body?.string() ?: ""
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't read the user profile stats (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }

        val statsJo: JSONObject
        try {
            statsJo = JSONObject(bodyString)
                .getJSONObject("data")
                .let {
                    // A null leaderboard node is turned into an empty object, so Gson yields a
                    // LeaderboardStatResponse with unset fields and the call still succeeds; a
                    // missing data node throws and fails.
                    if (it.isNull("fetch__MissionLeaderboards")) {
                        JSONObject()
                    } else {
                        it.getJSONObject("fetch__MissionLeaderboards")
                    }
                }
        } catch (exc: JSONException) {
            BrisariaLogger.i(TAG, "Json parse exception while reading string from the MLY server", exc)
            return ProfileController.ProfileResponse.Error()
        }

        val statsJson = statsJo.toString()
        BrisariaLogger.v(TAG, "stats $statsJson")

        // The node is re-serialised from org.json and parsed again with Gson into the typed
        // response.
        val statsResponse: LeaderboardStatResponse
        try {
            statsResponse = Gson().fromJson(statsJson, LeaderboardStatResponse::class.java)
        } catch (exc: JsonSyntaxException) {
            BrisariaLogger.i(TAG, "Json syntax exception while parsing profile stats", exc)
            return ProfileController.ProfileResponse.Error()
        }

        val detailedProfile = copyFromLeaderboardResponse(baseProfile, statsResponse)
        return ProfileController.ProfileResponse.Success(detailedProfile)
    }

    // loads feed count for arbitrary user (but on known place in json)
    private fun loadFeedCount(baseProfile: Profile, accessToken: String):ProfileController.ProfileResponse {
        val response : Response
        try {
            response = serverProxy.loadUserFeedCount(baseProfile.key, accessToken)
            BrisariaLogger.v(TAG, "Profile feed count loading done")
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't load the user's feed count (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }

        if (!response.isSuccessful) {
            BrisariaLogger.d(TAG, "Profile feed's count response unsuccessful, " + response.message)
            response.close()
            return ProfileController.ProfileResponse.Error(response.code, response.message)
        }
        val body = response.body

        val bodyString = try {
            body?.string() ?: ""
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't read the user's feed count (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }

        val feedJo: JSONObject
        try {
            feedJo = JSONObject(bodyString)
                .getJSONObject("data")
                .getJSONObject("fetch__User")
                .getJSONObject("feed")
        } catch (exc: JSONException) {
            BrisariaLogger.i(TAG, "Json parse exception while reading string from the MLY server", exc)
            return ProfileController.ProfileResponse.Error()
        }

        val feedCountJson = feedJo.toString()
        BrisariaLogger.v(TAG, "feed count $feedCountJson")

        val feedResponse: FeedCountResponse
        try {
            feedResponse = Gson().fromJson(feedCountJson, FeedCountResponse::class.java)
        } catch (exc: JsonSyntaxException) {
            BrisariaLogger.i(TAG, "Json syntax exception while parsing profile stats", exc)
            return ProfileController.ProfileResponse.Error()
        }

        // Example: a feed with no sequences field gives sequences 0 here, and the later
        // byCopyingFrom keeps the earlier count, say 12, because only positive values replace it.
        val detailedProfile = copyFromFeedCountResponse(baseProfile, feedResponse)
        return ProfileController.ProfileResponse.Success(detailedProfile)
    }

    // loads only basic info about an arbitrary profile
    private fun loadProfileBaseData(accessToken: String, userName: String): ProfileController.ProfileResponse {
        BrisariaLogger.v(TAG, "Loading profile base data")
        val response : Response
        try {
            response = serverProxy.loadUserProfile(userName, accessToken)
            BrisariaLogger.v(TAG, "Profile base data has been loaded")
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't load the user profile (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }

        if (!response.isSuccessful) {
            BrisariaLogger.d(TAG, "Profile loading response unsuccessful, " + response.message)
            response.close()
            return ProfileController.ProfileResponse.Error(response.code, response.message)
        }
        val body = response.body

        val bodyString = try {
            body?.string() ?: ""
        } catch (e: IOException) {
            BrisariaLogger.d(TAG, "Can't read the user profile (okio IO)")
            return ProfileController.ProfileResponse.Error()
        }


        val profileJo: JSONObject
        try {
            profileJo = JSONObject(bodyString)
                .getJSONObject("data")
                .getJSONObject("user_by_username")
        } catch (exc: JSONException) {
            BrisariaLogger.i(TAG, "Json parse exception while reading string from the MLY server", exc)
            return ProfileController.ProfileResponse.Error()
        }

        val json = profileJo.toString()

        val profileResponse : ProfileResponse
        try {
            profileResponse = Gson().fromJson(json, ProfileResponse::class.java)
        } catch (exc: JsonSyntaxException) {
            BrisariaLogger.i(TAG, "Json syntax exception while parsing profile", exc)
            return ProfileController.ProfileResponse.Error()
        }
        val profile = createFromProfileResponse(profileResponse)
        BrisariaLogger.d(TAG, "Profile loaded successfully $profile" )
        return ProfileController.ProfileResponse.Success(profile)
    }

    /**
     * Uses the facade's typed result instead of a raw Response, so there is no body reading or
     * JSON walking here. Error and SafeException both collapse to an Error without details.
     */
    private suspend fun loadProfileBaseDataById(userId: String, token: Token): ProfileController.ProfileResponse {
        BrisariaLogger.v(TAG, "Loading profile base data by id")

        val result = serverProxy.getUserProfileById(userId, token)


        return when (result) {
            is Error -> {
                ProfileController.ProfileResponse.Error()
            }
            is SafeException -> {
                ProfileController.ProfileResponse.Error()
            }
            is Success -> {
                // A missing data, inner data or user yields an Error carrying the first server
                // error description, or null if there is none. The key falls back to the requested
                // userId when the server omits the id, and the creation time is passed through
                // unscaled.
                result.data?.data?.user?.let { user ->
                    Profile(
                    name = user.username,
                    key = user.id ?: userId,
                    rawMemberSince = user.createAtSeconds,
                    email = user.email,
                    about = user.description,
                    avatarURL = user.profilePhotoUrl)
                }?.let { profile ->
                    ProfileController.ProfileResponse.Success(profile = profile)
                } ?: ProfileController.ProfileResponse.Error(errorMessage = result.data?.errors?.firstOrNull()?.description)
            }
        }

    }

    /**
     * The cached format follows the Profile field names as Gson writes them, and parseProfile
     * reads them back, so renaming a field leaves it unset when reading older cached entries.
     */
    private fun serializeToString(profile: Profile): String {
        return Gson().toJson(profile)
    }

    private fun parseProfile(json : String) : Profile {
        return Gson().fromJson(json, Profile::class.java)
    }

    companion object {

        /**
         * Key of the cached current-user profile in default SharedPreferences, shared by save,
         * read and cleanData.
         */
        private const val CURRENT_MLY_USER_PROFILE_TAG = "CURRENT_MLY_USER_PROFILE_TAG"
        private const val TAG = "ProfileFetcher"

        /**
         * Takes every field from the profile except sequences, where a null count becomes 0.
         */
        fun copyFromFeedCountResponse(profile : Profile, response : FeedCountResponse) : Profile {
            return Profile(
                name = profile.name,
                key = profile.key,
                images = profile.images,
                distance = profile.distance,
                sequences = response.sequences ?: 0,
                rawMemberSince = profile.memberSince,
                about = profile.about,
                avatarURL = profile.avatarURL,
                email = profile.email)
        }


        /**
         * Takes images and distance from the response as they are, even when null; the caller's
         * byCopyingFrom restores earlier values in that case.
         */
        fun copyFromLeaderboardResponse(profile: Profile, response: LeaderboardStatResponse): Profile {
            return Profile(
                name = profile.name,
                key = profile.key,
                images = response.images,
                distance = response.distance,
                sequences = profile.sequences,
                rawMemberSince = profile.memberSince,
                about = profile.about,
                avatarURL = profile.avatarURL,
                email = profile.email)
        }

        /**
         * Field-by-field copy through the constructor, passing memberSince into rawMemberSince.
         */
        fun cloneProfile(profile: Profile): Profile {
            return profile.run { Profile(
                name = name,
                key = key,
                images = images,
                distance = distance,
                sequences = sequences,
                rawMemberSince = memberSince,
                about = about,
                avatarURL = avatarURL,
                email = email
            ) }
        }

        /**
         * createdAtSeconds is multiplied by 1000, so 5 is stored as 5000; images, distance and
         * sequences are left to Profile's defaults.
         */
        fun createFromProfileResponse(response: ProfileResponse): Profile {
            return Profile(
                name = response.name ?: throw IllegalStateException("Profile name can't be null in response"),
                key = response.key ?: throw IllegalStateException("Profile key can't be null in response"),
                rawMemberSince = response.createdAtSeconds?.let {it * 1000},
                about = response.about,
                avatarURL = response.avatarURL,
                email = response.email
            )

        }

        // creates new profile object from this one, with additional info loaded from anothe profile
        /*
        forceAvatarCopy is used in case when we want to copy both - old and new profile avatars into the result profile, and this profile can have not null avatar, while other may have null avatar and we want a null-value
         */
        fun Profile.byCopyingFrom(profile: Profile, forceAvatarCopy: Boolean = false): Profile {
            // Name and key always come from the argument, and sequences only when positive. Every
            // other field comes from the argument when non-null, else from the receiver. Example:
            // receiver about "x" with argument about null gives "x".
            return Profile(
                name = profile.name,
                key = profile.key,
                images = profile.images ?: this.images,
                distance = profile.distance ?: this.distance,
                sequences = if (profile.sequences > 0) profile.sequences else this.sequences,
                rawMemberSince = profile.memberSince ?: this.memberSince,
                about = profile.about ?: this.about,
                avatarURL = if (forceAvatarCopy) profile.avatarURL else profile.avatarURL ?: this.avatarURL,
                email = profile.email ?: this.email
            )
        }

        /**
         * After removal, the next current-user load has no cache, so it emits nothing early and
         * looks the user up by name.
         */
        fun cleanData(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(CURRENT_MLY_USER_PROFILE_TAG)
                .apply()
        }

    }
}
