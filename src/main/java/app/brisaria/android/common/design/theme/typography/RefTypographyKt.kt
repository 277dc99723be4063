/*
 * Publishes the internal RefTypographyImpl object under the public RefTypography type.
 */
@file:JvmName("RefTypographyKt")

package app.brisaria.android.common.design.theme.typography

val refTypography: RefTypography = RefTypographyImpl
