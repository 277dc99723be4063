/*
 * Callback that receives the item bound to a tapped card.
 */
package app.brisaria.android.old.cards;

public interface CardClickListener {
  void onItemClicked(CardItem card);
}
