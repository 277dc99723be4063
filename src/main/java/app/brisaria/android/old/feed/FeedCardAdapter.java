/*
 * Renders feed entries as cards: FeedItem entries get the feed card layout, and any other CardItem
 * gets the user stats header layout. getItemViewType maps each entry to a FeedCards type number,
 * and onCreateViewHolder maps that number back to a layout, so the two must stay in step. For a
 * FeedItem, the description shows either an uploaded-images count or a processing message,
 * depending on status. The thumbnail and the date are shown or hidden depending on whether they
 * exist, and the avatar wrapper is always hidden.
 */
package app.brisaria.android.old.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.android.domain.model.feed.FeedItem;
import app.brisaria.android.old.activity.TabbedMainActivity;
import app.brisaria.android.old.cards.CardAdapter;
import app.brisaria.android.old.cards.CardClickListener;
import app.brisaria.android.old.cards.CardItem;
import app.brisaria.android.old.cards.CardView;

import com.bumptech.glide.Glide;
import com.facebook.secure.uriparser.SecureUriParser;
import com.brisaria.app.R;

@SuppressLint("StringFormatUse")
public class FeedCardAdapter extends CardAdapter {
  public FeedCardAdapter(Activity context,
                         int cardLayoutId, CardClickListener clickListener) {
    super(context, cardLayoutId, clickListener);
  }

  @Override
  protected void setCardToView(CardItem cardItem,
                               View view) {
    // Non-FeedItem entries, such as the header card, keep their inflated layout with nothing
    // bound.
    if (cardItem instanceof FeedItem)
      this.setFeedCardToView((FeedItem) cardItem, view);

  }

  private void setFeedCardToView(FeedItem cardItem, View view) {
      // The status is compared case-insensitively, so "finished" also matches; the image count
      // fills the format string taken from resources.
      if (cardItem.getStatus().equalsIgnoreCase("FINISHED")) {
        TabbedMainActivity.setText((TextView) view.findViewById(R.id.card_description),
          String.format(this.context.getString(R.string.no_of_images_uploaded_format),
            cardItem.getItemCount()));
      } else {
        TabbedMainActivity.setText((TextView) view.findViewById(R.id.card_description),
          this.context.getString(R.string.processing_status));
      }
      String thumbUrl;
      // A thumbnail URL that is present is parsed as an encoded URI and loaded by Glide.
      // Visibility is set in both branches because RecyclerView reuses holders.
      if ((thumbUrl = cardItem.getThumbUrl()) != null) {
        ImageView image = view.findViewById(R.id.card_image);
        image.setVisibility(View.VISIBLE);
        Glide.with(context).load(SecureUriParser.parseEncodedRFC2396(thumbUrl)).into(image);
      } else
        view.findViewById(R.id.card_image).setVisibility(View.GONE);

      view.findViewById(R.id.card_avatar_image_wrapper).setVisibility(View.GONE);
      long createdAt;
      // Seconds become milliseconds for dateToString, so 90 becomes 90000; zero or negative values
      // hide the date view.
      if ((createdAt = cardItem.getCreatedAtSeconds()) > 0) {
        TabbedMainActivity.setText((TextView) view.findViewById(R.id.card_date),
          TabbedMainActivity.dateToString(createdAt * 1000));
      } else {
        view.findViewById(R.id.card_date).setVisibility(View.GONE);
      }
  }

  @Override
  public int getItemViewType(int position) {
    // A FeedItem yields type 1 and anything else yields type 0.
    if (list.get(position) instanceof FeedItem)
      return FeedCards.LEVEL1_1.getType();
    else {
      return FeedCards.HEADER.getType();
    }
  }

  @Override
  public CardView onCreateViewHolder(ViewGroup viewGroup,
                                     int i) {
    // LEVEL1_2 resolves here but has no layout, so it reaches the default branch and throws.
    FeedCards card = FeedCards.getCard(i);
    switch (card) {
      case HEADER:
        return createCardView(viewGroup, R.layout.card_user_stats);
      case LEVEL1_1:
        return createCardView(viewGroup, R.layout.card_feed_level1_1);
      default:
        throw new IllegalArgumentException("Not implemented card: " + card);
    }
  }

  private static enum FeedCards {
    HEADER(0), LEVEL1_1(1), LEVEL1_2(2), ;

    private final int type;

    FeedCards(int type) {
      this.type = type;
    }

    /**
     * Linear search over the enum values; an unknown number throws instead of returning null.
     */
    public static FeedCards getCard(int type) {
      for (FeedCards card : FeedCards.values()) {
        if (card.getType() == type)
          return card;
      }
      throw new IllegalArgumentException("Invalid card type " + type);
    }

    public int getType() {
      return type;
    }
  }
}
