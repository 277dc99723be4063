/*
 * Stand-in for the DataClassGenerate annotation of Facebook's Kotlin compiler plugin, which no
 * registry serves. The plugin's code generation is not rebuilt: here the annotation only marks the
 * data classes, and Kotlin generates their members as usual.
 */
package com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class DataClassGenerate(
    @get:JvmName("toString_")
    val toString: Mode = Mode.KEEP,
    val equalsHashCode: Mode = Mode.KEEP,
    val toString_uniqueJvmName: Mode = Mode.KEEP,
)
