/* Stand-in for the plugin's Mode enum: see DataClassGenerate.kt. */
package com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation

enum class Mode {
    KEEP,
    OMIT,
}
