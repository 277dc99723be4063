/*
 * Base class for tab fragments: it gives direct access to the hosting TabbedMainActivity, and by
 * default it does not handle back presses.
 */
package app.brisaria.android.old.activity;

import androidx.fragment.app.Fragment;

import app.brisaria.android.old.tabs.BrisariaFragment;

public abstract class BaseFragment extends Fragment  implements BrisariaFragment {
  public TabbedMainActivity getMainActivity() {
    return (TabbedMainActivity) requireActivity();
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }
}
