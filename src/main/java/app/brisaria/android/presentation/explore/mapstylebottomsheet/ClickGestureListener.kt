/*
 * Turns a touch gesture into one click callback. onSingleTapUp runs onClick, onDown, onScroll and
 * onFling return true, and show-press and long-press do nothing.
 */
package app.brisaria.android.presentation.explore.mapstylebottomsheet

import android.view.GestureDetector
import android.view.MotionEvent

class ClickGestureListener(val onClick: () -> Unit = {}) : GestureDetector.OnGestureListener {
    // Returning true from onDown tells GestureDetector that the gesture is being handled, so later
    // events reach the tap callback.
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        onClick()
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {}

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

}
