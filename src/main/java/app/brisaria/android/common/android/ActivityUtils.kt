/*
 * Gives an activity's content root as a ViewGroup, throwing if absent.
 */
package app.brisaria.android.common.android

import android.app.Activity
import android.view.ViewGroup

fun Activity.parentView(): ViewGroup = findViewById<ViewGroup>(android.R.id.content)!!
