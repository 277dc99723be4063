/*
 * Draws a map attribution row made of a tinted, clickable icon that reports taps through the
 * callback, plus an Esri text link when the style id mentions Esri. The caller's flag decides
 * which side of the icon the Esri text sits on. Both elements share one color derived from the
 * style id: a light label for dark or satellite styles, a dark label otherwise.
 */
package app.brisaria.android.presentation.common.mapbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.colors.mapLableDark
import app.brisaria.android.common.design.theme.colors.mapLableLight
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.findActivity
import com.brisaria.app.R

@Composable
fun MapAttributionLabel(
    modifier: Modifier = Modifier,
    mapStyle: MapStyle,
    esriLabelOnRight: Boolean,
    onMoreInfoClicked: () -> Unit,
) {
    val labelColor = getLabelColor(mapStyle)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only one of the two Esri branches can run for a given flag: false puts the text before
        // the icon, true puts it after.
        if (mapStyle.isEsri() && !esriLabelOnRight) {
            EsriLabel(labelColor)
        }
        Image(
            painter = painterResource(id = R.drawable.ic_map_attribution_label),
            contentDescription = "Map attribution label",
            modifier =
                Modifier
                    .size(24.dp)
                    .clickable(enabled = true) { onMoreInfoClicked() },
            colorFilter = ColorFilter.tint(color = labelColor),
        )
        if (mapStyle.isEsri() && esriLabelOnRight) {
            EsriLabel(labelColor)
        }
    }
}

@Composable
fun EsriLabel(labelColor: Color) {
    val context = LocalContext.current
    // The activity is resolved once during composition and captured by the click handler below,
    // which opens the URL through it.
    val activity = context.findActivity()
    Text(
        text = stringResource(id = R.string.map_attribution_esri),
        modifier =
            Modifier
                .padding(horizontal = brisariaSpacing.XS)
                .clickable {
                    val esriUrl = "https://www.esri.com/en-us/privacy/overview"
                    activity.openUrl(esriUrl)
                },
        color = labelColor,
        maxLines = 1,
        style = refTypography.captionMedium,
    )
}

/**
 * The match is a case-insensitive substring check, and a null id becomes an empty string, so it
 * returns false. For example, "Esri-Topo" lowercases to "esri-topo", which contains "esri", so the
 * result is true.
 */
private fun MapStyle.isEsri(): Boolean = ESRI in (id?.lowercase() ?: "")

/**
 * A null id fails both checks and gets the dark label. An id such as "Streets-Dark" lowercases to
 * "streets-dark", which contains "dark", so it gets the light label.
 */
private fun getLabelColor(mapStyle: MapStyle): Color =
    if (mapStyle.id?.lowercase().run { this?.contains("dark") == true || this?.contains("satellite") == true }) {
        lightColors.mapLableLight
    } else {
        lightColors.mapLableDark
    }

private const val ESRI = "esri"
