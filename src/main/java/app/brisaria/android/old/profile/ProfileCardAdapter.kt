/*
 * Binds profile feed cards to their views and picks a layout for each list position. setCardToView
 * sends FeedItem cards to setFeedCard, which fills in the description from the status, loads the
 * thumbnail with Glide, and sets the date. It hides the image or date view when that data is
 * missing. getItemViewType returns a ProfileCards type number, and onCreateViewHolder turns that
 * number back into the empty or sequence layout. The type numbers in ProfileCards are the only
 * link between those two methods.
 */
package app.brisaria.android.old.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.brisaria.android.domain.model.feed.FeedItem
import app.brisaria.android.old.activity.TabbedMainActivity
import app.brisaria.android.old.cards.CardAdapter
import app.brisaria.android.old.cards.CardClickListener
import app.brisaria.android.old.cards.CardItem
import app.brisaria.android.old.cards.CardView

import com.bumptech.glide.Glide
import com.facebook.secure.uriparser.SecureUriParser
import com.brisaria.app.R

@SuppressLint("StringFormatUse")
class ProfileCardAdapter(context: Activity?, cardLayoutId: Int, clickListener: CardClickListener?) :
    CardAdapter(context, cardLayoutId, clickListener) {

  companion object {
    private val TAG = ProfileCardAdapter::class.java.canonicalName
  }

  override fun setCardToView(cardItem: CardItem, view: View) {
    // Only FeedItem cards are bound; any other CardItem returns at once and leaves the view's
    // current contents unchanged.
    when (cardItem) {
      is FeedItem -> setFeedCard(cardItem, view)
      else -> return
    }
  }

  private fun setFeedCard(cardItem: FeedItem, view: View) {
    // The comparison ignores case, so "finished" also shows the image count. Any other status,
    // including an empty one, shows the processing text.
    if (cardItem.status.equals("FINISHED", true)) {
      val desc = view.findViewById<View>(R.id.card_description)
      if (desc != null) {
        // The format string receives itemCount as its only argument.
        TabbedMainActivity.setText(
            desc as TextView,
            String.format(context.getString(R.string.no_of_images_uploaded_format), cardItem.itemCount))
      }
    } else {
      val desc = view.findViewById<View>(R.id.card_description)
      if (desc != null) {
        TabbedMainActivity.setText(desc as TextView, context.getString(R.string.processing_status))
      }
    }

    // isImageLoaded is null only when thumbUrl is null. For any URL the let block returns Glide's
    // target, so a request that later fails still counts as loaded here.
    val isImageLoaded =
        cardItem.thumbUrl?.let {
          val imageView = view.findViewById<View>(R.id.card_image) as ImageView
          imageView.visibility = View.VISIBLE
          Glide.with(context).load(SecureUriParser.parseEncodedRFC2396(it)).into(imageView)
        }

    // the card has no image
    if (isImageLoaded == null) {
      // This uses a safe call, unlike the hard cast above, so a layout without card_image is
      // tolerated on this path.
      view.findViewById<View>(R.id.card_image)?.visibility = View.GONE
    }

    // createdAtSeconds is in seconds and is scaled to milliseconds for dateToString; for example,
    // 1500 becomes 1500000. Zero or a negative value hides the date view instead.
    if (cardItem.createdAtSeconds > 0) {
      TabbedMainActivity.setText(
          view.findViewById<View>(R.id.card_date) as TextView,
          TabbedMainActivity.dateToString(cardItem.createdAtSeconds * 1000))
    } else {
      (view.findViewById<View>(R.id.card_date))?.visibility = View.GONE
    }
  }

  override fun getItemViewType(position: Int): Int {
    return if (position == 0) {
      // Only position 0 can get the empty layout. A null entry at any other position still gets
      // CARD.
      if (list[0] == null) {
        ProfileCards.EMPTY.type
      } else {
        ProfileCards.CARD.type
      }
    } else {
      ProfileCards.CARD.type
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardView {
    // The when is exhaustive over ProfileCards, so it needs no else branch. An unknown viewType
    // throws inside getCard before reaching it.
    return when (ProfileCards.getCard(viewType)) {
      ProfileCards.EMPTY -> {
        createCardView(parent, R.layout.card_profile_empty)
      }
      ProfileCards.CARD -> {
        createCardView(parent, R.layout.card_profile_sequence)
      }
    }
  }

  /**
   * These type numbers go out through getItemViewType and come back into onCreateViewHolder, so
   * they must stay distinct: getCard returns the first match.
   */
  enum class ProfileCards(val type: Int) {
    EMPTY(1),
    CARD(2);

    companion object {
      @JvmStatic
      fun getCard(type: Int): ProfileCards {
        // A linear scan over the entries; any other number, such as 3, ends in
        // IllegalArgumentException.
        for (card in values()) {
          if (card.type == type) {
            return card
          }
        }
        throw IllegalArgumentException("Invalid card type $type")
      }
    }
  }
}
