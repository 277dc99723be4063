/*
 * Defines the app's light and dark Material 3 color schemes and a set of extra brand colors
 * attached to ColorScheme as extension properties and functions. No extension here reads the
 * receiver's own colors. Each one returns a fixed color or, for the @Composable ones, picks
 * between two colors with isSystemInDarkTheme, so they follow the device setting rather than
 * whichever scheme they are called on. Those @Composable getters can be read only inside
 * composition. Several aliases use @JvmName so that a getter function and a property with the same
 * name don't end up with one JVM signature.
 */
package app.brisaria.android.common.design.theme.colors

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** The light color scheme. */
val lightColors =
    lightColorScheme(
        primary = Color(0xFF212B36),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color.Unspecified,
        onPrimaryContainer = Color.Unspecified,
        inversePrimary = Color(0xFFA6AAAF),
        secondary = Color(0xFF03803F),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color.Unspecified,
        onSecondaryContainer = Color.Unspecified,
        tertiary = Color(0xFF33AAF8),
        onTertiary = Color(0xFF003C62),
        tertiaryContainer = Color.Unspecified,
        onTertiaryContainer = Color.Unspecified,
        background = Color(0xFFFCFCFC),
        onBackground = Color(0xFF14181D),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF14181D),
        surfaceVariant = Color(0xFFDEE5ED),
        onSurfaceVariant = Color(0xFF353739),
        surfaceTint = Color(0xFFFCFCFC),
        inverseSurface = Color(0xFF030405),
        inverseOnSurface = Color(0xFFFFFFFF),
        error = Color(0xFFC80A28),
        onError = Color(0xFF50FFFF),
        errorContainer = Color.Unspecified,
        onErrorContainer = Color.Unspecified,
        outline = Color(0xFF657A8F),
        outlineVariant = Color(0xFFBDBEBF),
        scrim = Color(0xFF000000),
        surfaceContainer = Color(0xFFEDEEEF),
        surfaceContainerHigh = Color(0xFFF3F4F4),
        surfaceContainerHighest = Color(0xFFFCFCFC),
        surfaceContainerLow = Color(0xFFE7E8E9),
        surfaceContainerLowest = Color(0xFFE1E3E4),
    )

/** The dark color scheme. */
val darkColors =
    darkColorScheme(
        primary = Color(0xFFFFFFFF),
        onPrimary = Color(0xFF14181D),
        primaryContainer = Color.Unspecified,
        onPrimaryContainer = Color.Unspecified,
        inversePrimary = Color(0xFFA6AAAF),
        secondary = Color(0xFF24E378),
        onSecondary = Color(0xFF013319),
        secondaryContainer = Color.Unspecified,
        onSecondaryContainer = Color.Unspecified,
        tertiary = Color(0xFF0095F6),
        onTertiary = Color(0xFFFFFFFF),
        tertiaryContainer = Color.Unspecified,
        onTertiaryContainer = Color.Unspecified,
        background = Color(0xFF0A0C0E),
        onBackground = Color(0xFFF0F2F4),
        surface = Color(0xFF070708),
        onSurface = Color(0xFFF0F2F4),
        surfaceVariant = Color(0xFF14181D),
        onSurfaceVariant = Color(0xFFBDBEBF),
        surfaceTint = Color(0xFF333537),
        inverseSurface = Color(0xFFEEEFEF),
        inverseOnSurface = Color(0xFF0A0C0E),
        error = Color(0xFFE99DA9),
        onError = Color(0xFF500410),
        errorContainer = Color.Unspecified,
        onErrorContainer = Color.Unspecified,
        outline = Color(0xFF8495A5),
        outlineVariant = Color(0xFF353739),
        scrim = Color(0xFF000000),
        surfaceContainer = Color(0xFF1E2021),
        surfaceContainerHigh = Color(0xFF292A2C),
        surfaceContainerHighest = Color(0xFF333537),
        surfaceContainerLow = Color(0xFF1B1C1D),
        surfaceContainerLowest = Color(0xFF0D0E0F),
    )

/**
 * Fixed colors keep one value in both themes, since the getter has no dark-theme branch; the other
 * Fixed entries below work the same way.
 */
val ColorScheme.primaryFixed: Color get() = Color(0xFFD3D5D7)

val ColorScheme.onPrimaryFixed: Color get() = Color(0xFF07090B)

val ColorScheme.secondaryFixed: Color get() = Color(0xFF7CFCA2)

val ColorScheme.onSecondaryFixed: Color get() = Color(0xFF011A0D)

/** The homepage also reads it as a getter call with the scheme as argument. */
@JvmName("onSecondaryFixedFor")
fun getOnSecondaryFixed(colorScheme: ColorScheme): Color = colorScheme.onSecondaryFixed

val ColorScheme.tertiaryFixed: Color get() = Color(0xFF99D5FB)

val ColorScheme.onTertiaryFixed: Color get() = Color(0xFF001E31)

val ColorScheme.errorFixed: Color get() = Color(0xFFF4CED4)

val ColorScheme.onErrorFixed: Color get() = Color(0xFF280208)

/**
 * isSystemInDarkTheme reads the device setting, so a screen that applies lightColors while the
 * device is in dark mode still gets the dark-branch color here.
 */
val ColorScheme.onInversePrimary: Color
    @Composable
    get() = if (isSystemInDarkTheme()) Color(0xFFFFFFFF) else Color(0xFF07090B)

/** The strong white which always stays white, independent of light/dark theme. */
fun ColorScheme.getWhite(): Color = Color(0xFFFFFFFF)

/**
 * Swaps secondary against the theme: in dark mode it returns the light scheme's secondary
 * 0xFF03803F, and in light mode the dark scheme's 0xFF24E378, as lightColors and darkColors show.
 */
val ColorScheme.inverseSecondary: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF03803F) else Color(0xFF24E378)

val ColorScheme.onInverseSecondary: Color
    @Composable
    get() = if (isSystemInDarkTheme()) Color(0xFFFFFFFF) else Color(0xFF011A0D)

val ColorScheme.warning: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFFE6A4) else Color(0xFFFFC01B)

@Composable fun ColorScheme.getSecondary20(): Color = Color(0xFF013319)

/**
 * In dark mode the container takes 0xFFFFC01B, the value that warning returns in light mode.
 */
val ColorScheme.warningContainer: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFFC01B) else Color(0xFFFFF2D1)

val ColorScheme.onWarning: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF664D0B) else Color(0xFF664D0B)

val ColorScheme.onWarningContainer: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF332605) else Color(0xFF664D0B)

/**
 * This color is independent of the theme; both getSurfaceContainerOpacity functions below return
 * this property.
 */
val ColorScheme.surfaceContainerOpacity: Color get() = Color(0x33FFFFFF)

/** The homepage also reads it as a getter call, on the scheme or with the scheme as argument. */
@JvmName("surfaceContainerOpacityOf")
fun ColorScheme.getSurfaceContainerOpacity(): Color = surfaceContainerOpacity

/**
 * Its own JvmName keeps this top-level function apart from the extension property getter, which on
 * the JVM has the same name and a single ColorScheme parameter.
 */
@JvmName("surfaceContainerOpacityFor")
fun getSurfaceContainerOpacity(colorScheme: ColorScheme): Color = colorScheme.surfaceContainerOpacity

val ColorScheme.warningFixed: Color get() = Color(0xFFFFD976)

val ColorScheme.onWarningFixed: Color get() = Color(0xFF1A1303)

/**
 * Map colors are plain constants shared by light and dark theme.
 */
val ColorScheme.mapGreen: Color get() = Color(0xFF05CB63)

val ColorScheme.mapYellow: Color get() = Color(0xFFFFBF1C)

val ColorScheme.mapRed: Color get() = Color(0xFFF87D5E)

/**
 * Reads brightRedMapFixed, which is declared at the end of the file; top-level declarations are
 * visible across the file regardless of order.
 */
fun ColorScheme.getMapBrightRed(): Color = brightRedMapFixed

val ColorScheme.mapBlue: Color get() = Color(0xFF00BCFF)

val ColorScheme.mapBlau: Color get() = Color(0xFF5087FF)

val ColorScheme.mapLilac: Color get() = Color(0xFF8F89F5)

/** The profile's capture list names these two with a capital letter. */
val ColorScheme.MapBlau: Color @JvmName("getMapBlauAlias") get() = mapBlau

/**
 * Like MapBlau, its getter is renamed because on the JVM it would otherwise share
 * getMapLilac(ColorScheme) with mapLilac.
 */
val ColorScheme.MapLilac: Color @JvmName("getMapLilacAlias") get() = mapLilac

val ColorScheme.mapLableDark: Color get() = Color(0x66000000)

val ColorScheme.mapLableLight: Color get() = Color(0x99FFFFFF)

/**
 * Both glimmer colors switch with the system theme, and reading isSystemInDarkTheme during
 * composition ties the calling composable to that setting.
 */
val ColorScheme.glimmer1: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF000000) else Color(0xFFFFFFFF)

val ColorScheme.glimmer2: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF353739) else Color(0xFFEEEFEF)

/**
 * A new two-color list is built on every call.
 */
fun ColorScheme.getSecondaryGradientFixed(): List<Color> = listOf(Color(0xFF00CB56), Color(0xFF4DC88C))

/** The colour scheme of the app theme that is in effect. */
val brisariaColors: ColorScheme
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme

/** Fixed map color for the brightest red, the same in light and dark theme. */
val brightRedMapFixed = Color(0xFFFF0000)
