/*
 * Supplies the rows of the navigation drawer list from a fixed array of ListItem values. Each row
 * shows the item's icon resource and its name.
 */
package app.brisaria.android.old.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brisaria.app.R;

/** Adapter for the navigation drawer that holds all the drawer items */
public class NavigationDrawerAdapter extends ArrayAdapter<ListItem> {
  private final LayoutInflater inflater;

  public NavigationDrawerAdapter(Context context, ListItem[] values) {
    // getView is overridden and inflates drawer_list itself, so the -1 resource id plays no part
    // in building rows there.
    super(context, -1, values);
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public @Nullable
  View getView(int position, @Nullable View convertView, ViewGroup parent) {
    return getListItem(convertView, parent, getItem(position));
  }

  private View getListItem(@Nullable View convertView,
                           ViewGroup parent,
                           ListItem item
  ) {
    // Inflates a new row on every call without reusing convertView; attachToRoot is false, so
    // parent only supplies the layout params.
    View rowView = this.inflater.inflate(R.layout.drawer_list, parent, false);
    TextView textView = (TextView) rowView.findViewById(R.id.drawer_text);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.drawer_icon);
    imageView.setImageResource(item.getIcon());
    textView.setText(item.getName());
    return rowView;
  }
}
