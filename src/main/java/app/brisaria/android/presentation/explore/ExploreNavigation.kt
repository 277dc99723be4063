/*
 * Registers three explore destinations in a Compose navigation graph and provides NavController
 * helpers that build matching route strings. Each helper URL-encodes its free-text segments and
 * appends the coordinates as path segments. Each graph builder declares the same placeholders,
 * reads them through ExploreArgs, creates that destination's view models and passes everything to
 * a route composable. Only the capture destination also answers the image links in
 * DEEP_LINK_URI_PATTERNS. The segment order in each helper must stay in step with the placeholder
 * order in its route pattern, or arguments land under the wrong keys.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import app.brisaria.android.presentation.dialog.deleteimage.DeleteRemoteImageDialogViewModel
import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel
import app.brisaria.android.presentation.explore.mapstylebottomsheet.MapStyleSelectionBottomSheetViewModel
import app.brisaria.android.presentation.explore.reportimage.ReportImageDialogViewModel
import app.brisaria.android.presentation.findActivity
import com.mapbox.mapboxsdk.geometry.LatLng
import java.net.URLEncoder
import app.brisaria.android.domain.model.capture.LatLng as BrisariaLatLng

/**
 *
 * Constant that provides brisaria magic links support
 *
 */
private val DEEP_LINK_URI_PATTERNS = listOf(
    "http://www.brisaria.com/map/im/{image_id}",
    "http://www.brisaria.com/photo/{image_id}",
    "http://brisaria.com/map/im/{image_id}",
    "http://brisaria.com/photo/{image_id}",
    "http://brisaria/map/im/{image_id}",
    "http://brisaria/photo/{image_id}",
    "https://www.brisaria.com/map/im/{image_id}",
    "https://www.brisaria.com/photo/{image_id}",
    "https://brisaria.com/map/im/{image_id}",
    "https://brisaria.com/photo/{image_id}",
    "https://brisaria/map/im/{image_id}",
    "https://brisaria/photo/{image_id}",
    "brisaria://www.brisaria.com/map/im/{image_id}",
    "brisaria://www.brisaria.com/photo/{image_id}",
    "brisaria://brisaria.com/map/im/{image_id}",
    "brisaria://brisaria.com/photo/{image_id}",
    "brisaria://brisaria/map/im/{image_id}",
    "brisaria://brisaria/photo/{image_id}",
)


/**
 * Route of the destination that takes no arguments; navigateToExplore navigates to it unchanged.
 */
const val EXPLORE_ROUTE = "explore_route"

/**
 * Prefix of the capture route, followed by image id, encoded user name, latitude and longitude in
 * that order, as declared in exploreCaptureScreen.
 */
private const val EXPLORE_CAPTURE_ROUTE = "explore_capture_route"

/**
 * Must equal the {image_id} placeholder in DEEP_LINK_URI_PATTERNS, so an opened link fills the
 * same argument as in-app navigation does.
 */
private const val IMAGE_ID = "image_id"

/**
 * Key shared by the capture and user routes; each destination has its own back stack entry, so the
 * shared name does not clash.
 */
private const val USER_NAME = "userName"

/**
 * Coordinates travel as strings; only the capture route declares them nullable.
 */
private const val LOCATION_LAT = "location_lat"

private const val LOCATION_LONG = "location_long"

fun NavController.navigateToExplore() {
    this.navigate(EXPLORE_ROUTE)
}

/**
 * The user name is encoded so characters such as a slash cannot split it into extra path segments.
 * Latitude and longitude are Doubles written with their default text form. For example, image 42,
 * name "a b" and location (1.5, 2.25) give "explore_capture_route/42/a+b/1.5/2.25", since
 * URLEncoder turns a space into "+".
 */
fun NavController.navigateToExploreCapture(imageId: Long, userName: String, location: LatLng) {
    val encodedUsername = URLEncoder.encode(userName, URL_CHARACTER_ENCODING)
    this.navigate("$EXPLORE_CAPTURE_ROUTE/$imageId/$encodedUsername/${location.latitude}/${location.longitude}")
}

/**
 * URLEncoder.encode is called with a charset name, so the name string is kept rather than the
 * Charset object; internal keeps it visible across the module.
 */
internal val URL_CHARACTER_ENCODING = Charsets.UTF_8.name()

/**
 * Prefix of the user route, followed by user id, user name, latitude and longitude.
 */
private const val EXPLORE_USER_ROUTE = "explore_user_route"

private const val USER_ID = "userId"

/**
 * Both the id and the name are encoded, so an id such as "u/1" becomes "u%2F1" and stays one
 * segment. This helper takes the domain LatLng, while the capture helper takes the Mapbox one.
 */
fun NavController.navigateToExploreUser(userId: String, userName: String, location: BrisariaLatLng) {
    val encodedUserName = URLEncoder.encode(userName, URL_CHARACTER_ENCODING)
    val encodedUserId = URLEncoder.encode(userId, URL_CHARACTER_ENCODING)
    this.navigate("$EXPLORE_USER_ROUTE/$encodedUserId/$encodedUserName/${location.latitude}/${location.longitude}")
}

/**
 * Registers the argument-free destination and builds its five view models before handing them to
 * ExploreScreenRoute. The explore, map style and report view models use default construction. The
 * delete and location dialog view models need factories because they take the application obtained
 * through findActivity, and the location dialog also takes the settings callback.
 */
fun NavGraphBuilder.exploreScreen(
    onNavigateToUser: (userId: String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToLocationSettings: () -> Unit
) {
    composable(
        route =  EXPLORE_ROUTE,
    ) {
        // Inside a Navigation Compose destination, viewModel() is scoped to that
        // NavBackStackEntry. These instances are therefore separate from the ones built by the
        // capture and user destinations, even though the classes are the same.
        val exploreViewModel: ExploreViewModel = viewModel()
        val mapStyleSelectionBottomSheetViewModel: MapStyleSelectionBottomSheetViewModel = viewModel()
        val reportImageDialogViewModel: ReportImageDialogViewModel = viewModel()
        val deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel = viewModel(
            factory = DeleteRemoteImageDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application
            ),
        )
        // A factory is used only when the view model is first created. On later recompositions the
        // stored instance is returned, so it keeps the onNavigateToLocationSettings it was first
        // built with.
        val requestLocationDialogViewModel: RequestLocationDialogViewModel = viewModel(
            factory = RequestLocationDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application,
                onNavigateToLocationSettings = onNavigateToLocationSettings
            ),
        )
        ExploreScreenRoute(
            onNavigateToUser = onNavigateToUser,
            onShowSnackBar = onShowSnackBar,
            onNavigateBack = onNavigateBack,
            exploreViewModel = exploreViewModel,
            mapStyleSelectionViewModel = mapStyleSelectionBottomSheetViewModel,
            reportImageDialogViewModel = reportImageDialogViewModel,
            deleteImageDialogViewModel = deleteImageDialogViewModel,
            requestLocationDialogViewModel = requestLocationDialogViewModel
        )
    }
}

fun NavGraphBuilder.exploreCaptureScreen(
    onNavigateToUser: (userId: String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToLocationSettings: () -> Unit
) {

    // Every argument is declared as a string, including the Long imageId and the coordinates.
    // ExploreArgs converts them back to their own types. The image links carry only the image id,
    // so the other three have defaults.
    composable(
        route = "$EXPLORE_CAPTURE_ROUTE/{$IMAGE_ID}/{$USER_NAME}/{$LOCATION_LAT}/{$LOCATION_LONG}",
        arguments =
        listOf(
            navArgument(
                IMAGE_ID
            ) { type = NavType.StringType },
            navArgument(
                USER_NAME
            ) { type = NavType.StringType; defaultValue = "" },
            navArgument(
                LOCATION_LAT
            ) { type = NavType.StringType; nullable = true },
            navArgument(
                LOCATION_LONG
            ) { type = NavType.StringType; nullable = true }
        ),
        deepLinks = DEEP_LINK_URI_PATTERNS.map { navDeepLink { uriPattern = it } }
    ) { navBackStackEntry ->
        val arguments = ExploreArgs(navBackStackEntry.arguments)
        // These three values come from the entry's arguments. For a link they come from the image
        // id alone plus the declared defaults, so userName may be the empty string.
        val imageId = arguments.imageId
        val userName = arguments.userName
        val location = arguments.location
        // Same set of view models as the plain explore destination, but scoped to this entry.
        val exploreViewModel: ExploreViewModel = viewModel()
        val mapStyleSelectionBottomSheetViewModel: MapStyleSelectionBottomSheetViewModel = viewModel()
        val reportImageDialogViewModel: ReportImageDialogViewModel = viewModel()
        val deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel = viewModel(
            factory = DeleteRemoteImageDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application
            ),
        )
        val requestLocationDialogViewModel: RequestLocationDialogViewModel = viewModel(
            factory = RequestLocationDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application,
                onNavigateToLocationSettings = onNavigateToLocationSettings
            ),
        )
        // Differs from the plain explore destination only by also passing the image id, user name
        // and location read above.
        ExploreCaptureScreenRoute(
            imageId = imageId,
            userName = userName,
            location = location,
            onNavigateToUser = onNavigateToUser,
            onShowSnackBar = onShowSnackBar,
            onNavigateBack = onNavigateBack,
            exploreViewModel = exploreViewModel,
            mapStyleSelectionViewModel = mapStyleSelectionBottomSheetViewModel,
            reportImageDialogViewModel = reportImageDialogViewModel,
            deleteImageDialogViewModel = deleteImageDialogViewModel,
            requestLocationDialogViewModel = requestLocationDialogViewModel
        )
    }
}

/**
 * Unlike the capture destination, all four arguments here are required and have no defaults. No
 * deep links are declared, so the destination is reached through navigateToExploreUser, which
 * always supplies all four segments.
 */
fun NavGraphBuilder.exploreUserScreen(
    onNavigateToUser: (userId: String) -> Unit,
    onShowSnackBar: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToLocationSettings: () -> Unit
) {
    composable(
        route = "$EXPLORE_USER_ROUTE/{$USER_ID}/{$USER_NAME}/{$LOCATION_LAT}/{$LOCATION_LONG}",
        arguments =
        listOf(
            navArgument(
                USER_ID
            ) { type = NavType.StringType },
            navArgument(
                USER_NAME
            ) { type = NavType.StringType },
            navArgument(
                LOCATION_LAT
            ) { type = NavType.StringType },
            navArgument(
                LOCATION_LONG
            ) { type = NavType.StringType }
        )
    ) { navBackStackEntry ->
        val arguments = ExploreArgs(navBackStackEntry.arguments)
        // This destination reads userId instead of imageId from the same ExploreArgs wrapper.
        val userId = arguments.userId
        val userName = arguments.userName
        val location = arguments.location
        // Passed below as exploreViewModel; only the local name differs from the other
        // destinations.
        val viewModel: ExploreViewModel = viewModel()
        val mapStyleSelectionBottomSheetViewModel: MapStyleSelectionBottomSheetViewModel = viewModel()
        val reportImageDialogViewModel: ReportImageDialogViewModel = viewModel()
        val deleteImageDialogViewModel: DeleteRemoteImageDialogViewModel = viewModel(
            factory = DeleteRemoteImageDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application
            ),
        )
        val requestLocationDialogViewModel: RequestLocationDialogViewModel = viewModel(
            factory = RequestLocationDialogViewModel.Factory(
                activityContext = LocalContext.current.findActivity().application,
                onNavigateToLocationSettings = onNavigateToLocationSettings
            ),
        )
        // Receives the decoded user id and name together with the location built by ExploreArgs
        // from the two coordinate strings.
        ExploreUserScreenRoute(
            userId = userId,
            userName = userName,
            location = location,
            onNavigateToUser = onNavigateToUser,
            onShowSnackBar = onShowSnackBar,
            onNavigateBack = onNavigateBack,
            exploreViewModel = viewModel,
            mapStyleSelectionViewModel = mapStyleSelectionBottomSheetViewModel,
            reportImageDialogViewModel = reportImageDialogViewModel,
            deleteImageDialogViewModel = deleteImageDialogViewModel,
            requestLocationDialogViewModel = requestLocationDialogViewModel
        )
    }
}
