/*
 * Renders the sections of one feed entry as a vertical run of cards, all built from one section
 * layout. Each bound item must be a FeedItem.Section. setCardToView fills the layout's parts in
 * turn: header, subheader, image, info lines, info image grid, text lines, large image, captioned
 * image grid and call to action. Each part is shown only when the section has data for it. Nested
 * ListViews are sized to their full content, and image taps call back into the owning
 * FeedDetailFragment, which opens the picture by its key.
 */
package app.brisaria.android.old.feed;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.brisaria.android.domain.model.feed.FeedItem;
import app.brisaria.android.old.activity.TabbedMainActivity;
import app.brisaria.android.old.activity.Utils;
import app.brisaria.android.old.cards.CardAdapter;
import app.brisaria.android.old.cards.CardClickListener;
import app.brisaria.android.old.cards.CardItem;
import app.brisaria.android.old.cards.CardView;

import com.bumptech.glide.Glide;
import com.facebook.secure.uriparser.SecureUriParser;
import com.brisaria.app.R;

public class FeedDetailCardAdapter extends CardAdapter {

  /**
   * Kept so that image taps can call back into the fragment; the fragment's main activity also
   * serves as the adapter's context.
   */
  private final FeedDetailFragment feedDetailFragment;

  public FeedDetailCardAdapter(FeedDetailFragment feedDetailFragment, int cardLayoutId,
                               CardClickListener clickListener) {
    // getMainActivity relies on requireActivity, so the fragment must already be attached when the
    // adapter is built.
    super(feedDetailFragment.getMainActivity(), cardLayoutId, clickListener);
    this.feedDetailFragment = feedDetailFragment;
  }

  /**
   * Sets the list view's height to the summed height of all its children, so it needs no scrolling.
   */
  public static void setListViewHeightBasedOnChildren(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter();
    // Without an adapter there are no rows to measure, so the height is left unchanged.
    if (listAdapter == null) {
      return;
    }
    int totalHeight = 0;

    // Each row is built fresh through the adapter and measured with no size limit, so its natural
    // height is counted.
    for (int i = 0; i < listAdapter.getCount(); i++) {
      View listItem = listAdapter.getView(i, null, listView);
      listItem.measure(
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      );
      totalHeight += listItem.getMeasuredHeight();
    }

    ViewGroup.LayoutParams par = listView.getLayoutParams();
    // Dividers sit only between rows, hence the count minus one; for example, three rows of 40px
    // with 2px dividers give 120 + 4 = 124px.
    par.height = totalHeight +
      (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    listView.setLayoutParams(par);
    listView.requestLayout();
  }

  @Override
  protected void setCardToView(CardItem cardItem,
                               View view) {
    // The cast is unconditional, so the list must hold only FeedItem.Section values.
    this.setCardToView((FeedItem.Section) cardItem, view);
  }

  private void setCardToView(FeedItem.Section section,
                             View view) {
    // Converts 8dp and 16dp into pixels for the current density, truncating any fraction; at
    // density 2.0 they become 16px and 32px.
    final int px_8dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
    final int px_16dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    // Position comes from indexOf, so the first equal section decides it. The first card gets a
    // 16dp top margin, the last card a 16dp bottom margin, and the rest no vertical margin; all
    // cards have 8dp sides. A single card counts as first only, so it gets no bottom margin.
    if (list.indexOf(section) == 0) {
      if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        layoutParams.setMargins(px_8dp, px_16dp, px_8dp, 0);
        view.requestLayout();
      }
    } else if (list.indexOf(section) == list.size() - 1) {
      if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        layoutParams.setMargins(px_8dp, 0, px_8dp, px_16dp);
        view.requestLayout();
      }
    } else {
      // Middle cards reset their vertical margins, which clears margins left on a reused view that
      // once held the first or last card.
      layoutParams.setMargins(px_8dp, 0, px_8dp, 0);
    }

    TextView header = (TextView) view.findViewById(R.id.header);
    // Each optional part sets its visibility in both directions, so a reused card does not keep
    // parts from an earlier section.
    if (section.getHeader() != null) {
      TabbedMainActivity.setText(header, section.getHeader());
      header.setVisibility(View.VISIBLE);
    } else {
      header.setVisibility(View.GONE);
    }
    TextView sub_header = (TextView) view.findViewById(R.id.sub_header);
    if (section.getSubheader() != null) {
      TabbedMainActivity.setText(sub_header, section.getSubheader());
      sub_header.setVisibility(View.VISIBLE);
    } else {
      sub_header.setVisibility(View.GONE);
    }
    ImageView image = (ImageView) view.findViewById(R.id.image);
    if (section.getImage() != null) {
      // The image key is formatted into a fixed thumbnail URL pattern; the same pattern is used
      // for every image loaded below.
      Glide.with(this.context).load(String.format("https://images.brisaria.com/%s/thumb-640.jpg", section.getImage().getImage_key())).into(image);
      image.setVisibility(View.VISIBLE);
      // Tapping opens the full picture by its key, passing null as the first argument.
      image.setOnClickListener(v -> feedDetailFragment.openPicture(null, section.getImage().getImage_key()));
    } else {
      image.setVisibility(View.GONE);
    }


    FeedItem.Info infos = section.getInfos();
    ListView info_list = (ListView) view.findViewById(R.id.info_list);
    if (infos != null) {
      // Each info line shows its description and value joined by a space, rendered from markdown,
      // and LinkMovementMethod makes its links tappable.
      ListAdapter adapter = new ArrayAdapter<FeedItem.Info.Line>(this.context, R.layout.info_row, infos.getLines()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View detail = inflater.inflate(R.layout.info_row, parent, false);

          FeedItem.Info.Line item = this.getItem(position);
          TextView label = (TextView) detail.findViewById(R.id.label);
          label.setMovementMethod(LinkMovementMethod.getInstance());
          label.setText(Utils.getTextForMarkdown(item.getDescription() + " " + item.getValue()));

          return detail;
        }
      };
      info_list.setAdapter(adapter);
      // Sizing the list after setAdapter lets the nested list show every line without scrolling
      // inside the card.
      setListViewHeightBasedOnChildren(info_list);
    }
    // Visibility follows whether infos exist, which also hides a list left over from a reused
    // card.
    TabbedMainActivity.setViewVisibility(context, info_list, infos != null);

    View info_image_grid = view.findViewById(R.id.info_image_grid);
    TextView more = (TextView) view.findViewById(R.id.more);
    final FeedItem.Images sectionInfoImages = section.getInfoImages();
    if (sectionInfoImages != null) {
      // Info images are plain keys shown in a three-column grid, and tapping one opens it by its
      // key.
      ListAdapter infoImagesAdapter = new ArrayAdapter<String>(this.context, R.layout.grid_row_image_with_captions, sectionInfoImages.getImage_keys()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          ImageView imageView;
          // Only new cells get layout params, center crop and 8px padding; a reused cell keeps
          // these settings and just loads the new image.
          if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new SquareImageView(getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
          } else {
            imageView = (ImageView) convertView;
          }
          Glide.with(getContext()).load(String.format("https://images.brisaria.com/%s/thumb-640.jpg", getItem(position))).into(imageView);

          // The key is read again through getItem when the tap happens, not when the cell is
          // bound.
          imageView.setOnClickListener(view1 -> FeedDetailCardAdapter.this.feedDetailFragment.openPicture(null, getItem(position)));

          return imageView;
        }
      };
      GridView image_list = (GridView) info_image_grid;
      image_list.setNumColumns(3);
      image_list.setAdapter(infoImagesAdapter);
      more.setMovementMethod(LinkMovementMethod.getInstance());
      more.setText(Utils.getTextForMarkdown(sectionInfoImages.getMore()));
    }
    TabbedMainActivity.setViewVisibility(this.context, info_image_grid, sectionInfoImages != null);
    // The "more" text is shown only when info images exist and their "more" string is neither null
    // nor empty.
    TabbedMainActivity.setViewVisibility(this.context, more, sectionInfoImages != null && sectionInfoImages.getMore() != null && !sectionInfoImages.getMore().isEmpty());


    FeedItem.Text text = section.getText();
    ListView text_list = (ListView) view.findViewById(R.id.text_list);
    if (text != null) {
      // Text lines reuse the info_row layout but show each string on its own, rendered from
      // markdown.
      ListAdapter adapter = new ArrayAdapter<String>(this.context, R.layout.info_row, text.getLines()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View detail = inflater.inflate(R.layout.info_row, parent, false);

          String item = this.getItem(position);
          TextView label = (TextView) detail.findViewById(R.id.label);
          label.setMovementMethod(LinkMovementMethod.getInstance());
          label.setText(Utils.getTextForMarkdown(item));

          return detail;
        }
      };
      text_list.setAdapter(adapter);
      setListViewHeightBasedOnChildren(text_list);
    }
    TabbedMainActivity.setViewVisibility(this.context, text_list, text != null);

    FeedItem.LargeImage large_image = section.getLarge_image();
    View large_image_wrapper = view.findViewById(R.id.large_image_wrapper);
    // The whole wrapper, not just the image, takes the tap and opens the picture by its key; the
    // caption is markdown with tappable links.
    if (large_image != null) {
      Glide.with(this.context).load(String.format("https://images.brisaria.com/%s/thumb-640.jpg", large_image.getKey())).into((ImageView) view.findViewById(R.id.large_image));
      large_image_wrapper.setOnClickListener(v -> feedDetailFragment.openPicture(null, large_image.getKey()));

      TextView large_image_caption = (TextView) view.findViewById(R.id.large_image_caption);
      large_image_caption.setMovementMethod(LinkMovementMethod.getInstance());
      large_image_caption.setText(Utils.getTextForMarkdown(large_image.getCaption()));

      large_image_wrapper.setVisibility(View.VISIBLE);
    } else
      large_image_wrapper.setVisibility(View.GONE);

    FeedItem.ImageGrid sectionImageGrid = section.getImageGrid();
    // Stays null unless the grid has at least one captioned image, and a null here later hides the
    // grid view.
    ListAdapter imageGridAdapter = null;
    View image_grid = view.findViewById(R.id.image_grid);
    if (sectionImageGrid != null && sectionImageGrid.getImageWithCaptions() != null && !sectionImageGrid.getImageWithCaptions().isEmpty()) {
      // Each grid cell holds a square image and its own nested list of captions.
      imageGridAdapter = new ArrayAdapter<FeedItem.ImageWithCaption>(this.context, R.layout.grid_row_image_with_captions, sectionImageGrid.getImageWithCaptions()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          FeedItem.ImageWithCaption item = this.getItem(position);
          View gridRow = convertView;

          // A cell is inflated, with no parent, only when no reused view is given.
          if (gridRow == null) {
            LayoutInflater inflater = (LayoutInflater) FeedDetailCardAdapter.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridRow = inflater.inflate(R.layout.grid_row_image_with_captions, null);
          }

          SquareImageView image = (SquareImageView) gridRow.findViewById(R.id.image);

          Glide.with(this.getContext()).load(String.format("https://images.brisaria.com/%s/thumb-640.jpg", item.getKey())).into(image);
          image.setOnClickListener(view1 -> FeedDetailCardAdapter.this.feedDetailFragment.openPicture(null, item.getKey()));

          // The captions list inside the cell is rebuilt and resized for the current item, or
          // hidden when the item has no captions.
          ListView text_list = (ListView) gridRow.findViewById(R.id.text_list);

          if (item.getCaptions() != null && !item.getCaptions().isEmpty()) {
            ListAdapter adapter = new ArrayAdapter<String>(FeedDetailCardAdapter.this.context, R.layout.grid_info_row, item.getCaptions()) {
              @Override
              public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View detail = inflater.inflate(R.layout.grid_info_row, parent, false);

                // This item shadows the outer captioned image; here it is a single caption string.
                String item = this.getItem(position);
                TextView label = (TextView) detail.findViewById(R.id.label);
                label.setText(Utils.getTextForMarkdown(item));
                label.setMovementMethod(LinkMovementMethod.getInstance());

                return detail;
              }
            };
            text_list.setAdapter(adapter);
            setListViewHeightBasedOnChildren(text_list);
            text_list.setVisibility(View.VISIBLE);
          } else
            text_list.setVisibility(View.GONE);
          return gridRow;
        }
      };
      GridView imageGrid = (GridView) image_grid;
      // The column count comes from the section and defaults to 3 when unset.
      imageGrid.setNumColumns(sectionImageGrid.getColumns() != null ? sectionImageGrid.getColumns().intValue() : 3);
      imageGrid.setAdapter(imageGridAdapter);
    }
    TabbedMainActivity.setViewVisibility(this.context, image_grid, imageGridAdapter != null);

    FeedItem.Cta cta = section.getCta();
    TextView cta_view = view.findViewById(R.id.cta);
    if (cta != null) {
      // The link is read when the tap happens and opened as an ACTION_VIEW intent through a
      // chooser titled with the open_link string; the label text is markdown.
      cta_view.setOnClickListener(v -> {
        String url = cta.getLink();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(SecureUriParser.parseEncodedRFC2396(url));

        this.context.startActivity(Intent.createChooser(i, this.context.getResources().getText(R.string.open_link)));
      });
      cta_view.setText(Utils.getTextForMarkdown(cta.getValue()));
      cta_view.setVisibility(View.VISIBLE);
    } else
      cta_view.setVisibility(View.GONE);
  }

  @Override
  public int getItemViewType(int position) {
    // Every position is a SECTION card, so onCreateViewHolder only ever receives type 0.
    return FeedDetailCards.SECTION.getType();
  }

  @Override
  public CardView onCreateViewHolder(ViewGroup viewGroup,
                                     int i) {
    FeedDetailCards card = FeedDetailCards.getCard(i);
    switch (card) {
      case SECTION:
        return createCardView(viewGroup, R.layout.card_feed_detail_section);
      default:
        throw new IllegalArgumentException("Not implemented card: " + card);
    }
  }

  private enum FeedDetailCards {
    SECTION(0);

    private final int type;

    FeedDetailCards(int type) {
      this.type = type;
    }

    /**
     * Maps a view type number back to its card; any number other than 0 throws.
     */
    public static FeedDetailCards getCard(int type) {
      for (FeedDetailCards card : FeedDetailCards.values()) {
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
