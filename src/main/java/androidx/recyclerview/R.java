package androidx.recyclerview;

public class R {
    public static class attr {
        public static final int fastScrollEnabled = 2130968995;
        public static final int fastScrollHorizontalThumbDrawable = 2130968996;
        public static final int fastScrollHorizontalTrackDrawable = 2130968997;
        public static final int fastScrollVerticalThumbDrawable = 2130968998;
        public static final int fastScrollVerticalTrackDrawable = 2130968999;
        public static final int layoutManager = 2130969146;
        public static final int recyclerViewStyle = 2130969517;
        public static final int reverseLayout = 2130969523;
        public static final int spanCount = 2130969575;
        public static final int stackFromEnd = 2130969594;
    }

    public static class dimen {
        public static final int fastscroll_default_thickness = 2131165360;
        public static final int fastscroll_margin = 2131165361;
        public static final int fastscroll_minimum_range = 2131165362;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165373;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165374;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165375;
    }

    public static class id {
        public static final int item_touch_helper_previous_elevation = 2131362062;
    }

    public static class styleable {
        public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, attr.fastScrollEnabled, attr.fastScrollHorizontalThumbDrawable, attr.fastScrollHorizontalTrackDrawable, attr.fastScrollVerticalThumbDrawable, attr.fastScrollVerticalTrackDrawable, attr.layoutManager, attr.reverseLayout, attr.spanCount, attr.stackFromEnd};
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
