package app.brisaria.android.presentation.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.presentation.onboarding.model.onboardingPagesData

/**
 * Holds a Composable lambda for displaying an onboarding page within a HorizontalPager.
 * The lambda uses a pageNumber to fetch and present specific onboarding data. Each page layout
 * includes an image, a title, and a description, aligned to the top and horizontally start within a column.
 * The lambda must be called within a PagerScope.
 */
internal object ComposableSingletonsOnboardingScreen {
  /**
   * pageNumber indexes onboardingPagesData directly, so every page the pager can show must be a
   * valid index into that data.
   */
  internal val pageContent: @Composable PagerScope.(Int) -> Unit = { pageNumber ->
      val pageData = onboardingPagesData[pageNumber]
      Column(modifier = Modifier.fillMaxWidth()) {
        // The fixed 150 dp height keeps the title at the same vertical position on every page,
        // whatever the drawable's size.
        Image(
            painter = painterResource(pageData.drawable),
            contentDescription = "Onboarding image",
            modifier = Modifier.height(150.dp).align(Alignment.CenterHorizontally),
        )
        Text(
            text = stringResource(pageData.title),
            modifier = Modifier.padding(top = brisariaSpacing.preSmall).align(Alignment.CenterHorizontally),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            minLines = 1,
            style = brisariaTypography.titleLarge,
        )
        // Same top spacing and centering as the title; onSurfaceVariant keeps the description
        // visually below the title.
        Text(
            text = stringResource(pageData.description),
            modifier = Modifier.padding(top = brisariaSpacing.preSmall).align(Alignment.CenterHorizontally),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            minLines = 1,
            style = brisariaTypography.bodyLarge,
        )
      }
    }
}
