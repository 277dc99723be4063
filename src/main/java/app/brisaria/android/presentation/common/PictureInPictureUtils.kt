package app.brisaria.android.presentation.common

import android.app.Activity
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi
import com.brisaria.app.R

/**
 *  This list contains the callbacks that will be called when a picture in picture action is received.
 */
private val pictureInPictureActionCallbackList = mutableListOf<(Intent) -> Unit>()


/**
 *  This broadcast receiver is used to receive the picture in picture actions.
 */
private val pipActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every listener gets every action and must check intent.action itself.
        pictureInPictureActionCallbackList.forEach { it.invoke(intent) }
    }
}

/**
 * Unregister the broadcast receiver.
 */
fun onStopPictureInPicture(activity: Activity) = with(activity) {
    unregisterReceiver(pipActionReceiver)
}

/**
 * Register the broadcast receiver.
 */
fun onStartPictureInPicture(activity: Activity) = with(activity) {
    val filter = IntentFilter()
    // Only PictureInPictureActions names pass this filter, so the action given to
    // buildRemoteActionsForPip must be one of them.
    PictureInPictureActions.values().forEach { filter.addAction(it.name) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13 and later require an export flag; not exported stops other apps sending these
        // actions.
        registerReceiver(pipActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(pipActionReceiver, filter)
    }
}

/**
 * @param requestCode - request code of the broadcast pending intent
 */
@RequiresApi(Build.VERSION_CODES.O)
fun Activity.buildRemoteActionsForPip(
    iconRes: Int,
    requestCode: Int,
    action: String
): List<RemoteAction> {
    val icon = Icon.createWithResource(this, iconRes)
    val intent = Intent(action).apply {
        setPackage(this@buildRemoteActionsForPip.packageName)
    }
    // Immutable is required from Android 12.
    val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, flag)

    return arrayListOf(
        RemoteAction(
            icon,
            getString(R.string.brisaria_app_name), getString(R.string.camera), pendingIntent
        )
    )
}

fun addPictureInPictureActionListener(callback: (Intent) -> Unit) {
    pictureInPictureActionCallbackList.add(callback)
}

fun removePictureInPictureActionListener(callback: (Intent) -> Unit) {
    // Removal matches by equality, so pass the same lambda instance that was added.
    pictureInPictureActionCallbackList.remove(callback)
}
