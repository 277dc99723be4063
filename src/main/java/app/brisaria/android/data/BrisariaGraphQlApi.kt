/*
 * Merges the feed, deletion, profile and account-information GraphQL endpoint interfaces into one
 * type, so a single implementation covers all of their calls.
 */
package app.brisaria.android.data

import app.brisaria.android.data.account.information.AccountInformationGraphApi
import app.brisaria.android.data.captures.remote.network.api.FeedGraphApi
import app.brisaria.android.data.captures.remote.network.api.delete.DeletionGraphApi
import app.brisaria.android.data.captures.remote.network.api.profile.GetUserProfileGraphApi
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUserProfileImageGraphApi
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUsernameAndDescriptionGraphApi

interface BrisariaGraphQlApi : FeedGraphApi, DeletionGraphApi,
    UpdateUsernameAndDescriptionGraphApi,
    GetUserProfileGraphApi, UpdateUserProfileImageGraphApi, AccountInformationGraphApi
