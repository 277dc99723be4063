/*
 * Base RecyclerView adapter that shows a list of CardItem values as cards and reports taps on
 * them. Subclasses fill each card's view in setCardToView and may choose layouts per view type; by
 * default every card uses the layout id passed to the constructor. Each holder's root view is
 * recorded in a map when the holder is created, so the shared onClick can find that holder and
 * pass its current item to the CardClickListener. Binding first stores the item on the holder and
 * then asks the subclass to render it.
 */
package app.brisaria.android.old.cards;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.android.common.logger.BrisariaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.JvmField;

public abstract class CardAdapter extends RecyclerView.Adapter<CardView> implements View.OnClickListener {

  public enum Cards {
    PICTURE, TEXT
  }

  @JvmField
  protected final Activity context;
  private static final String TAG = CardAdapter.class.getCanonicalName();

  private final int cardLayoutId;

  public CardAdapter(Activity context, int cardLayoutId, CardClickListener clickListener) {
    // Both the context and the listener are required; if either is null, construction fails with
    // IllegalArgumentException.
    if (context == null || clickListener == null)
      throw new IllegalArgumentException("Parameter is null " + context + ", " + clickListener);
    this.context = context;
    this.clickListener = clickListener;
    this.cardLayoutId = cardLayoutId;
  }

  @JvmField
  protected List<CardItem> list = new ArrayList<>();
  private final CardClickListener clickListener;
  /**
   * Keyed by each card's inflated root view; entries are added in createCardView or putCard and
   * are never removed here.
   */
  private HashMap<View, CardView> viewToCard = new HashMap<>();

  @Override
  public void onClick(View itemView) {
    // This works only for views registered through putCard; the item reported is whatever was last
    // bound to that holder.
    CardItem cardItem = viewToCard.get(itemView).getItem();
    BrisariaLogger.d(TAG, "onClick() " + cardItem);
    clickListener.onItemClicked(cardItem);
  }

  @Override
  public CardView onCreateViewHolder(ViewGroup viewGroup,
                                     int i) {
    return createCardView(viewGroup, cardLayoutId);
  }

  protected CardView createCardView(ViewGroup viewGroup,
                                    int cardLayout) {
    View v = LayoutInflater.from(viewGroup.getContext())
      .inflate(cardLayout, viewGroup, false);
    // The adapter itself is the click listener for every card, so taps come back to onClick.
    CardView card = new CardView(v, this);
    putCard(v, card);
    return card;
  }

  public void putCard(View view, CardView card) {
    this.viewToCard.put(view, card);
  }

  @Override
  public void onBindViewHolder(CardView viewHolder, int i) {
    BrisariaLogger.d(TAG, "onBindViewHolder() " + i);
    CardItem item = list.get(i);
    viewHolder.setItem(item);
    setCardToView(viewHolder);
  }

  /**
   * Sets a element of the cards list to a card. I.e. fill some text into a TextView or show some picture.
   */
  private void setCardToView(CardView card) {
    CardItem cardItem = card.getItem();
    View view = card.getView();
    setCardToView(cardItem, view);
  }

  protected abstract void setCardToView(CardItem cardItem, View view);

  @Override
  public int getItemCount() {
    // A list set to null through setList counts as empty.
    return list == null ? 0 : list.size();
  }

  public void clearList() {
    list.clear();
  }

  public void addCard(CardItem item) {
    list.add(item);
  }

  public void removeCard(CardItem item) {
    list.remove(item);
  }

  public List<?> getList() {
    return list;
  }

  public void setList(List<CardItem> list) {
    // Stores the caller's list reference, so later changes the caller makes to that list show up
    // in this adapter.
    this.list = list;
  }

  public CardView getCard(View view) {
    return viewToCard.get(view);
  }
}
