/*
 * Shows one feed item's detail card as a scrolling list of sections and can open a picture view
 * from it. onCreateView inflates and wires the list through the base class's setup only while
 * mainView is still null, so a later call reuses the same view. Each call then posts a task to the
 * activity's UI thread that copies the sections of the item's level-2 card into the adapter.
 * setFeedItem must be called before the view is created, because that task reads feedItem
 * directly. openPicture turns a string image key into a number and navigates to the picture
 * destination with slide and fade animations.
 */
package app.brisaria.android.old.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import app.brisaria.android.common.logger.BrisariaLogger;
import app.brisaria.android.domain.model.feed.FeedItem;
import app.brisaria.android.old.account.BrisariaAccountManager;
import app.brisaria.android.old.cards.CardAdapter;
import app.brisaria.android.old.cards.CardItem;
import app.brisaria.android.old.tabs.CardViewFragment;
import app.brisaria.android.old.tabs.ExploreFragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.brisaria.app.R;

import java.util.ArrayList;

public class FeedDetailFragment extends CardViewFragment {
    private static final String TAG = FeedDetailFragment.class.getCanonicalName();
    private FeedItem feedItem;
    private ArrayList<CardItem> sections;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        String userUUID = BrisariaAccountManager.INSTANCE.getUserUUID(getMainActivity());
        if(userUUID == null){
            BrisariaLogger.d(TAG, "user_uuid = null");
        }
        BrisariaLogger.d(TAG, "onCreateView()");
        // mainView is set inside setup, so inflating, setup and the back icon run only on the
        // first call; later calls return the view built then.
        if (mainView == null) {
            View view = inflater.inflate(R.layout.fragment_feed_detail, container, false);
            setup(view);
            getMainActivity().setAppBarBackIcon(true);
        }
        // mainActivity is assigned in setup, so this needs setup to have run on this or an earlier
        // call. The section list is rebuilt on every call, so the adapter's content is replaced
        // rather than appended to.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sections = new ArrayList<>();
                sections.addAll(feedItem.getLevel2().getCard().getSections());
                // The base class marks the adapter as possibly null, so the update is skipped in
                // that case.
                CardAdapter profileAdapter = getCardAdapter();
                if (profileAdapter != null) {
                    profileAdapter.setList(sections);
                    profileAdapter.notifyDataSetChanged();
                }
            }
        });
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        BrisariaLogger.d(TAG, "onResume()");
    }

    @Override
    protected CardAdapter createAdapter() {
        // Each section of the detail card is drawn with the card_feed_detail_section layout.
        return new FeedDetailCardAdapter(this, R.layout.card_feed_detail_section, this);
    }

    @Override
    public void onItemClicked(CardItem cardItem) { }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    public void setFeedItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    /**
     * location may be null and is handed on as given. Only a key that Long.parseLong accepts leads
     * to navigation: "12345" becomes 12345L, while "abc" or null throws NumberFormatException,
     * which is logged and ends the call without navigating.
     */
    void openPicture(@Nullable LatLng location, String imageKey) {
        long imageKeyL;
        try {
            imageKeyL = Long.parseLong(imageKey);
        } catch (NumberFormatException e) {
            BrisariaLogger.e(TAG, "Can't parse image key", e);
            return;
        }
        // The picture bundle built by ExploreFragment carries the location and the numeric key to
        // the destination.
        NavHostFragment.findNavController(this).navigate(
            R.id.explore_feed_details_fragment,
            ExploreFragment.createPictureBundle(location, imageKeyL),
            new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_in_from_right)
                    .setExitAnim(R.anim.fade_out_half)
                    .setPopEnterAnim(R.anim.fade_in_half)
                    .setPopExitAnim(R.anim.slide_out_to_right)
                    .build()
        );
    }
}
