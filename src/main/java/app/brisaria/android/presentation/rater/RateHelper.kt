package app.brisaria.android.presentation.rater

import android.app.Activity
import app.brisaria.android.common.logger.BrisariaLogger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

object RateHelper {
	fun launchReview(
		activity: Activity,
		logTag: String?
	) {
		// This catches only errors thrown while creating the manager or starting the request. Task
		// failures arrive later in the else branch.
		try {
			val manager = ReviewManagerFactory.create(activity.applicationContext)
			val request: Task<ReviewInfo> = manager.requestReviewFlow()
			request.addOnCompleteListener { task ->
				if (task.isSuccessful) {
					BrisariaLogger.d(logTag, "reviewInfo loaded successfully")
					// We got the ReviewInfo object
					val reviewInfo = task.result
					BrisariaLogger.d(logTag, "launching rating flow")
					// This runs after the request completes, so the activity is used later than
					// the call itself.
					val flow = manager.launchReviewFlow(activity, reviewInfo)
					// Completion does not say whether the user rated, so it is only logged.
					flow.addOnCompleteListener { _ ->
						// The flow has finished; continue regardless of the result.
						BrisariaLogger.d(logTag, "rating flow completed")
					}
				} else {
					// There was some problem, continue regardless of the result.
					BrisariaLogger.i(logTag, task.exception.toString())
				}
			}
		} catch (ignored: Exception) {
			BrisariaLogger.i(logTag, "Can't show App rating popup")
		}
	}
}
