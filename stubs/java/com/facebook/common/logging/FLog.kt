/* Stand-in for FLog of fbcore (com.facebook.common.logging), which no registry serves: it logs through android.util.Log. */
package com.facebook.common.logging

import android.util.Log

object FLog {
    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, msg, tr)
    }
}
