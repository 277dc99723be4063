/*
 * Supplies a reusable composable lambda that draws the blocked-address search placeholder. It is
 * one line of body-large text, ellipsized when too long, and dimmed by two separate 0.62 alpha
 * factors that multiply to about 0.38.
 */
package app.brisaria.android.presentation.blockedaddress

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R

/**
 * Holding the lambda in an object means every caller shares one instance.
 */
object ComposableSingletonsAddBlockedAddressScreenKt {
    // Placeholder text shown in the blocked address search bar
    internal val placeholder: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.blocked_addresses_search_bar_placeholder),
            modifier = Modifier.alpha(0.62f),
            color = MaterialTheme.colorScheme.onSurface
                .copy(alpha = 0.62f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            minLines = 1,
            style = refTypography.bodyLargeRegular
        )
    }
}
