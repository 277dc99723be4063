/*
 * Merges the capture lists of one or more fetchers into a single StateFlow of unique captures, and
 * passes upload requests to an optional uploader. Paging and reloading go out to every fetcher at
 * once, and each call waits until all of them finish. The merged state stays Initializing while
 * any source is still loading. An upload goes ahead only once that merged state is Ready. The
 * companion factory decides from its flags which fetchers and which uploader the controller gets.
 */
package app.brisaria.android.domain.controller.capture

import androidx.annotation.VisibleForTesting
import app.brisaria.android.common.java.stateFlow
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.captures.FetcherProvider
import app.brisaria.android.data.captures.local.LocalCapturesUploader
import app.brisaria.android.domain.model.authentication.AccessTokenProvider
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureFetcher
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.upload.UploadProgressData
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class CaptureControllerImpl @VisibleForTesting constructor(
    private val fetchers: List<CaptureFetcher>,
    private val uploader: CaptureUploader? = null,
    val useSDCard: Boolean,
    val mlyCaptureController: MLYCaptureController
) : CaptureController {

    /**
     * Each fetcher pages in its own child coroutine, and coroutineScope returns only after all
     * have joined. A failure in one child cancels its siblings and rethrows to the caller.
     */
    override suspend fun loadMore() = coroutineScope {
        fetchers.map {
            launch { it.loadMore() }
        }.joinAll()
    }

    /**
     * Works the same way as loadMore, running every fetcher's reload concurrently and waiting for
     * all of them.
     */
    override suspend fun reload() = coroutineScope {
        fetchers.map {
            launch { it.reload() }
        }.joinAll()
    }

    override fun onClean() = fetchers.forEach(CaptureFetcher::onClean)

    /**
     * Built once at construction from the fetchers' flows, so fetchers cannot be added or removed
     * later.
     */
    override val captures: StateFlow<CaptureController.CapturesResource> = run {
        val stateFlows = fetchers.map { it.captures }.toTypedArray()
        // Example: A is Ready [c1,c2] and B is Ready [c2,c3], giving Ready [c1,c2,c3]. distinctBy
        // keeps the first copy, so the earlier fetcher wins on duplicate ids. Results that are
        // neither Loading nor Ready are dropped, so if every source fails the result is Ready with
        // an empty list.
        val combineResources: (Array<Resource<List<Capture>>>) -> CaptureController.CapturesResource =
            { capturesResources ->
                if (capturesResources.any { it is Resource.Loading })
                    CaptureController.CapturesResource.Initializing
                else capturesResources
                    // Keep only the sources that are ready
                    .filterIsInstance<Resource.Ready<List<Capture>>>()
                    // Merge the data from all sources into one list
                    .map(Resource.Ready<List<Capture>>::data)
                    .flatten()
                    // Get only unique ids
                    .distinctBy(Capture::id)
                    //wrap the final result in the CapturesResource.Ready class
                    .let(CaptureController.CapturesResource::Ready)
            }
        //convert the Flow from cold to hot, reading the current value from the source states
        stateFlow(
            { combineResources(stateFlows.map { it.value }.toTypedArray()) },
            combine(*stateFlows) { combineResources(it) }
        )
    }

    /**
     * The upload is silently skipped when the captures are not Ready, when the result is null, or
     * when there is no uploader.
     */
    override suspend fun upload(
        capturesIds: List<String>,
        user: User,
        organization: Organization,
        conditions: CaptureUploader.UploadConditions
    ) {
        // Takes a snapshot of the current value; it does not wait for loading to finish.
        val capturesResource = captures.value

        if (capturesResource is CaptureController.CapturesResource.Ready && capturesResource.result != null) {
            uploader?.upload(
                capturesIds,
                user,
                organization,
                conditions,
                captureController = mlyCaptureController,
                useSDCard = useSDCard
            )
        }
    }

    /**
     * Null when uploads are disabled, so collectors must handle the absent flow.
     */
    override val uploadProgressDataFlow: Flow<UploadProgressData>? = uploader?.uploadProgressDataFlow

    /**
     * Returns Unit when there is no uploader, so callers get the same result either way.
     */
    override fun stopAllUploads() = uploader?.stopAllUploads() ?: Unit

    companion object Factory {

        fun create(
            userId: String?,
            isCurrentUser: Boolean,
            tokenProvider: AccessTokenProvider,
            isLocalSourceEnabled: Boolean = false,
            isUploadEnabled: Boolean = false,
            useSDCard: Boolean,
            mlyCaptureController: MLYCaptureController
        ): CaptureController =
            CaptureControllerImpl(
                useSDCard = useSDCard,
                fetchers = mutableListOf<CaptureFetcher>().apply {
                    // The local fetcher is added before the remote one, so its copies come first
                    // in the merge and win on duplicate ids.
                    if (isLocalSourceEnabled) add(
                        FetcherProvider.provideLocalFetcher(
                            mlyCaptureController
                        )
                    )
                    // A null userId means no remote fetcher; with local also disabled, the list of
                    // fetchers is empty.
                    userId?.let {
                        add(
                            FetcherProvider.provideRemoteFetcher(
                                userId = it,
                                isCurrentUser = isCurrentUser,
                                accessTokenProvider = tokenProvider,
                                feedApiFacade = BrisariaServerFacade(),
                                context = BrisariaApplication.appContext
                            )
                        )
                    }
                },
                uploader = if (isUploadEnabled) LocalCapturesUploader(BrisariaSdk.uploadManager) else null,
                mlyCaptureController = mlyCaptureController
            )
    }
}
