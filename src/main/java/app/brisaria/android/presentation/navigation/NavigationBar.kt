/*
 * Draws the bottom navigation bar: Home and Explore items on either side of a raised round camera
 * button, with a filler strip below. NavigationBarScreen holds the selected destination in
 * remembered state and passes it to the stateless NavigationBar. NavigationBar reports every tap
 * through onDestinationSelected. NavigationBarDestinationItem draws one tab, with a top indicator
 * and a crossfade between its two icons. Nothing, including the filler strip, is composed while
 * rememberKeyboardVisibilityState reports true.
 */
package app.brisaria.android.presentation.navigation

import androidx.annotation.DrawableRes
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.colors.getSecondaryGradientFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.presentation.rememberKeyboardVisibilityState
import com.brisaria.app.R

/**
 * Height of the visible bar surface; the enclosing Box is 78.dp, and the extra 18.dp is the room
 * the camera button uses above the bar.
 */
val NAVIGATION_BAR_HEIGHT = 60.dp

@Composable
fun NavigationBarScreen(
  modifier: Modifier = Modifier,
  initialLocation: NavigationBarDestination,
  onDestinationSelected: (NavigationBarDestination) -> Unit,
) {
  // remember has no key, so a later change to initialLocation has no effect once this is composed;
  // the state is lost when the composable leaves composition.
  var selectedDestination by remember { mutableStateOf(initialLocation) }
  // The caller's callback runs first, then the local state updates. Any destination is stored,
  // CAMERA included, so after a camera tap neither Home nor Explore shows as selected.
  NavigationBar(
    modifier = modifier,
    selectedDestination = selectedDestination,
    onDestinationSelected = {
      onDestinationSelected(it)
      selectedDestination = it
    },
  )
}

/**
 * Stateless: the highlight follows selectedDestination only, so a caller must feed the tapped
 * destination back for the selection to change on screen.
 */
@Composable
fun NavigationBar(
  modifier: Modifier = Modifier,
  selectedDestination: NavigationBarDestination,
  onDestinationSelected: (NavigationBarDestination) -> Unit,
) {
  val keyboardVisibilityState = rememberKeyboardVisibilityState()
  // The bar is hidden while the keyboard is shown
  if (!keyboardVisibilityState.value) {
    // Stacks the bar above a filler strip sized to the system navigation bar inset.
    Column {
      // Taller than the bar itself so the camera button can rise above it
      Box(
        modifier = modifier
          .fillMaxWidth()
          .height(78.dp),
      ) {
        // The caller's modifier is applied to the outer Box only, not to this surface, which is
        // pinned to the bottom of the 78.dp box.
        Surface(
          modifier = Modifier
            .fillMaxWidth()
            .height(NAVIGATION_BAR_HEIGHT)
            .align(Alignment.BottomCenter),
          shadowElevation = 12.dp,
        ) {
          // SpaceEvenly spreads the two 60.dp items and the 50.dp spacer with equal gaps, keeping
          // the spacer in the middle.
          Row(
            modifier = Modifier
              .fillMaxSize()
              .background(MaterialTheme.colorScheme.surfaceContainer)
              .align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            NavigationBarDestinationItem(
              selectedIcon = R.drawable.ic_home_navigation_selected,
              unselectedIcon = R.drawable.ic_home_navigation_unselected,
              contentDescription = "Home",
              isSelected = selectedDestination == NavigationBarDestination.HOME,
              onClick = { onDestinationSelected(NavigationBarDestination.HOME) },
            )
            // Empty gap that keeps the centre clear beneath the camera button.
            Spacer(modifier = Modifier.size(50.dp))
            NavigationBarDestinationItem(
              selectedIcon = R.drawable.ic_explore_navigation_selected,
              unselectedIcon = R.drawable.ic_explore_navigation_unselected,
              contentDescription = "Explore",
              isSelected = selectedDestination == NavigationBarDestination.EXPLORE,
              onClick = { onDestinationSelected(NavigationBarDestination.EXPLORE) },
            )
          }
        }
        // Round camera button centered at the top edge of the bar
        Surface(
          modifier = Modifier
            .clip(brisariaShapes.circleShape)
            .align(Alignment.TopCenter),
          color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
          // The XS padding inside the container-coloured circle leaves a ring of that colour
          // around the 56.dp gradient button.
          Box(
            modifier = Modifier
              .clip(brisariaShapes.circleShape)
              .padding(brisariaSpacing.XS),
          ) {
            Surface(
              shape = brisariaShapes.circleShape,
              color = MaterialTheme.colorScheme.surfaceContainer,
              shadowElevation = 3.dp,
            ) {
              // The camera tap goes out through the same callback as the tabs, as
              // NavigationBarDestination.CAMERA.
              IconButton(
                onClick = { onDestinationSelected(NavigationBarDestination.CAMERA) },
                modifier = Modifier
                  .clip(brisariaShapes.circleShape)
                  .size(56.dp)
                  .clip(brisariaShapes.circleShape)
                  .background(
                    brush = Brush.horizontalGradient(
                      colors = MaterialTheme.colorScheme.getSecondaryGradientFixed(),
                    ),
                  )
                  .align(Alignment.TopCenter),
              ) {
                Icon(
                  painter = painterResource(R.drawable.ic_add),
                  contentDescription = "Add",
                  modifier = Modifier.size(24.dp),
                  tint = MaterialTheme.colorScheme.onSecondary,
                )
              }
            }
          }
        }
      }
      // Its height comes from the navigation-bar window inset, so bar content sits above the
      // system bar while the background colour continues behind it.
      Spacer(
        modifier = Modifier
          .background(MaterialTheme.colorScheme.surfaceContainer)
          .fillMaxWidth()
          .windowInsetsBottomHeight(WindowInsets.navigationBars),
      )
    }
  }
}

@Composable
fun NavigationBarDestinationItem(
  @DrawableRes selectedIcon: Int,
  @DrawableRes unselectedIcon: Int,
  contentDescription: String,
  isSelected: Boolean,
  onClick: () -> Unit,
) {
  // Indicator and click target share this 60.dp box; the indicator is drawn first, so the
  // clickable box lies on top of it.
  Box(
    modifier = Modifier.size(60.dp),
  ) {
    if (isSelected) {
      // Selection indicator at the top of the item
      Box(
        modifier = Modifier
          .width(50.dp)
          .height(4.dp)
          .clip(RoundedCornerShape(0.dp, 0.dp, 100.dp, 100.dp))
          .background(MaterialTheme.colorScheme.onSurface)
          .align(Alignment.TopCenter),
      ) {}
    }
    // Clipping to a circle before clickable keeps the touch ripple round.
    Box(
      modifier = Modifier
        .size(60.dp)
        .clip(brisariaShapes.circleShape)
        .clickable { onClick() },
    ) {
      // Animates between the two icons whenever isSelected flips; the lambda argument is the state
      // being drawn, which can differ from isSelected during the fade.
      Crossfade(modifier = Modifier.align(Alignment.Center), targetState = isSelected, label = "") {
        if (it) {
          // Both branches use the same contentDescription, so accessibility text does not change
          // with selection.
          Icon(
            painter = painterResource(selectedIcon),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface,
          )
        } else {
          Icon(
            painter = painterResource(unselectedIcon),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface,
          )
        }
      }
    }
  }
}
