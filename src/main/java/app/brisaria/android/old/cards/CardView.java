/*
 * Holds one RecyclerView card: the inflated root view, the CardItem bound to it, and an
 * upload-description TextView looked up once at construction. The constructor registers the given
 * listener on the root, so taps reach the owning adapter. setDescription looks up its TextView on
 * every call and logs a message instead of failing when the layout lacks it.
 */
package app.brisaria.android.old.cards;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.android.common.logger.BrisariaLogger;

import com.brisaria.app.R;

import kotlin.jvm.JvmField;

public class CardView extends RecyclerView.ViewHolder {

  private CardItem cardItem;

  @JvmField
  TextView upload_description;

  private View card;

  public CardView(View card, View.OnClickListener clickListener){
    super(card);
    this.upload_description = (TextView) card.findViewById(R.id.upload_start_description);
    this.card = card;
    card.setOnClickListener(clickListener);
  }

  private static final String TAG = CardView.class.getCanonicalName();

  public View getView() {
    return card;
  }

  public CardItem getItem() {
    return cardItem;
  }

  public void setItem(CardItem item) {
    this.cardItem = item;
  }

  public void setDescription(String desc) {
    TextView description = (TextView) card.findViewById(R.id.card_description);
    if(description != null)
      description.setText(desc);
    else
      BrisariaLogger.d(TAG, "Could not find card description TextView");
  }
}
