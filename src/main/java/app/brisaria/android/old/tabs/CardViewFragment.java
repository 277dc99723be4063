/*
 * Base for fragments that show cards in a RecyclerView. A subclass inflates a layout containing
 * recycler_view and passes it to setup. setup stores that view as mainView, captures the host
 * activity, and builds the layout manager (linear by default) and the subclass's adapter. It also
 * installs a scroll listener for paging. Paging stays off until a subclass overrides
 * isRecyclerViewRefreshing to return true and loadMore to fetch data. mainActivity and
 * recyclerView are null until setup runs, so the display helpers depend on it having been called.
 */
package app.brisaria.android.old.tabs;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.android.common.logger.BrisariaLogger;
import app.brisaria.android.old.activity.BaseFragment;
import app.brisaria.android.old.activity.TabbedMainActivity;
import app.brisaria.android.old.cards.CardAdapter;
import app.brisaria.android.old.cards.CardClickListener;

import com.brisaria.app.R;

import kotlin.jvm.JvmField;

public abstract class CardViewFragment extends BaseFragment implements CardClickListener {
    private static final String TAG = CardViewFragment.class.getCanonicalName();
    @JvmField protected RecyclerView recyclerView;
    @JvmField protected RecyclerView.LayoutManager layoutManager;
    @JvmField @Nullable protected CardAdapter cardAdapter;
    @JvmField @Nullable protected View emptyView;
    @JvmField protected Activity mainActivity;
    @JvmField protected View mainView;

    protected void setup(final View v) {
        BrisariaLogger.d(TAG, "setup()");
        mainView = v;
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // Must come before createLayoutManager, which uses mainActivity as the context for the
        // default LinearLayoutManager.
        mainActivity = requireActivity();
        recyclerView.setHasFixedSize(true);
        layoutManager = createLayoutManager();
        cardAdapter = createAdapter();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) are checked, and only while
                // isRecyclerViewRefreshing returns true. The default returns false, so the
                // listener does nothing.
                if (isRecyclerViewRefreshing() && dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Casts to LinearLayoutManager. If paging is enabled, a layout manager from
                    // createLayoutManager that is not a LinearLayoutManager throws
                    // ClassCastException here.
                    int pastVisiblesItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    // The end counts as reached when the visible rows plus the first visible
                    // position cover the total. For example, 5 visible at position 15 of 20 gives
                    // 20 >= 20, so loadMore runs. This repeats on every scroll event that meets
                    // the test.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(cardAdapter);
        // A subclass that implements OnFocusChangeListener receives focus changes of the root view
        // with no extra wiring.
        if (this instanceof View.OnFocusChangeListener) {
            v.setOnFocusChangeListener((View.OnFocusChangeListener)this);
        }
    }

    protected void loadMore() {
        //noop
    }

    protected boolean isRecyclerViewRefreshing() {
        return false;
    }

    protected abstract CardAdapter createAdapter();

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(mainActivity);
    }

    /**
     * Shows either the list or emptyView, never both. emptyView is not assigned in this class, so
     * subclasses supply it.
     */
    @UiThread
    protected void displayRecyclerView(boolean isRecyclerView) {
        TabbedMainActivity.setViewVisibility(mainActivity, recyclerView, isRecyclerView);
        TabbedMainActivity.setViewVisibility(mainActivity, emptyView, !isRecyclerView);
    }

    @Nullable public CardAdapter getCardAdapter() {
        return cardAdapter;
    }
}
