/*
 * Loads and creates account-information requests for the current user through the server facade,
 * turning each network outcome into a controller result. Both suspend methods read the token
 * provider first, then the user id provider, and return an Error without calling the server if
 * either gives null. A server Success still becomes an Error when the payload has any error entry,
 * lacks its data, or lacks an id, completion flag or creation time. The providers are called on
 * every request, so each call uses the values current at that moment.
 */
package app.brisaria.android.domain.controller.account.information

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController.LoadAccountInfoRequestsResult
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController.RequestAccountInfoResult
import app.brisaria.android.domain.model.authentication.Token

class AccountInfoRequestControllerImpl(
	val userIdProvider: () -> String?,
	val tokenProvider: () -> Token?
): AccountInfoRequestController {

	companion object {
		private const val TAG = "AccountInfoRequestController "
	}

	/**
	 * Each controller instance builds its own facade rather than receiving one.
	 */
	private val server: BrisariaServerFacade = BrisariaServerFacade()

	override suspend fun loadAccountInfoRequests(): LoadAccountInfoRequestsResult {

		BrisariaLogger.d(TAG, "Loading user's account info")

		// The token is checked before the user id, so when both are missing the result carries the
		// token message.
		val token = tokenProvider() ?: return LoadAccountInfoRequestsResult.Error(
			IllegalStateException("No user toke was provided")
		)

		val userId = userIdProvider() ?: return LoadAccountInfoRequestsResult.Error(
			IllegalStateException("No user id was provided")
		)

		return when(val response = server.loadAccountInfoRequests(userId, token)) {
			is Error -> {
				LoadAccountInfoRequestsResult.Error(Exception(response.message))
			}
			is SafeException -> {
				// A Throwable that is not an Exception fails the safe cast and is passed on as a
				// null cause.
				LoadAccountInfoRequestsResult.Error(
					response.e as? Exception
				)
			}
			is Success -> {
				// A null errors list counts as size zero; with several errors, only the first
				// one's message is kept.
				if((response.data.errors?.size ?: 0) > 0) {
					val error = response.data.errors?.get(0)
					return LoadAccountInfoRequestsResult.Error(
						LoadAccountInfoRequestsResult.HandledError(
							error?.message
						)
					)
				}

				val imageUrls = response.data.finishUploadData?.finishUpload?.requestList?.list
					?: return LoadAccountInfoRequestsResult.Error(
						LoadAccountInfoRequestsResult.HandledError(
							"Missing data in response"
						)
					)

				// Every entry is checked before mapping, so one incomplete entry fails the whole
				// list and the throws inside the map below cannot be reached.
				if(imageUrls.any { it.id == null || it.isCompleted == null || it.createdAtSeconds == null }) {
					return LoadAccountInfoRequestsResult.Error(
						LoadAccountInfoRequestsResult.HandledError(
							"Missing fields in response"
						)
					)
				}

				// userDataFileUrl may stay null; an empty server list yields Success with an empty
				// list.
				val list = imageUrls.map {
					LoadAccountInfoRequestsResult.AccountInfo(
						createdAtSeconds = it.createdAtSeconds ?: throw IllegalStateException("Created at can't be null here"),
						id = it.id ?: throw IllegalStateException("id can't be null here"),
						isCompleted = it.isCompleted ?: throw IllegalStateException("Completed flag can't  be null here"),
						userDataFileUrl = it.userDataFileUrl
					)
				}

				LoadAccountInfoRequestsResult.Success(list)
			}
		}

	}

	override suspend fun requestAccountInfo(): RequestAccountInfoResult {

		BrisariaLogger.d(TAG, "Requesting user's account info")

		val token = tokenProvider() ?: return RequestAccountInfoResult.Error(
			IllegalStateException("No user toke was provided")
		)

		val userId = userIdProvider() ?: return RequestAccountInfoResult.Error(
			IllegalStateException("No user id was provided")
		)

		return when(val response = server.requestAccountInfo(userId, token)) {
			is Error -> {
				RequestAccountInfoResult.Error(
					Exception(response.message)
				)
			}
			is SafeException -> {
				RequestAccountInfoResult.Error(response.e as? Exception)
			}
			is Success -> {
				if((response.data.errors?.size ?: 0) > 0) {
					val error = response.data.errors?.get(0)
					return RequestAccountInfoResult.Error(
						RequestAccountInfoResult.HandledError(error?.message)
					)
				}
				val imageUrl = response.data.responseData?.request
					?: return RequestAccountInfoResult.Error(RequestAccountInfoResult.HandledError("Missing data in response"))

				// This check ensures the three fields passed into AccountInfo below are present.
				if(imageUrl.id == null || imageUrl.isCompleted == null || imageUrl.createdAtSeconds == null) {
					return RequestAccountInfoResult.Error(RequestAccountInfoResult.HandledError("Missing fields in response"))
				}

				// The new request is wrapped in the same AccountInfo type that the load method
				// returns, so callers can treat both alike.
				RequestAccountInfoResult.Success(
					request = LoadAccountInfoRequestsResult.AccountInfo(
						createdAtSeconds = imageUrl.createdAtSeconds,
						id = imageUrl.id,
						isCompleted = imageUrl.isCompleted,
						userDataFileUrl = imageUrl.userDataFileUrl
					)
				)

			}
		}

	}

}
