/*
 * A dialog fragment that builds an AlertDialog from values stored in its argument Bundle, so the
 * content survives re-creation. The factories call create, which checks the input and writes the
 * title, message, layout id and button labels into the arguments. onCreateDialog reads them back
 * with fetchArguments. It builds the dialog in a themed context, fills the title and description
 * views of a custom layout, and routes the buttons to onClick. Once the dialog is shown, the
 * button visibility and the margins read from the theme are applied. The active flag follows show,
 * dismiss, button clicks and cancel: the checked methods use it to skip repeated actions, and
 * create refuses new arguments while it is true.
 */
package app.brisaria.android.old.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.brisaria.android.common.logger.BrisariaLogger;

import com.brisaria.app.R;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener {
    private static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_MESSAGE = "MESSAGE";
    private static final String EXTRA_DIALOGID = "DIALOGID";
    private static final String EXTRA_LAYOUTID = "LAYOUTID";
    private static final String EXTRA_POSITIVEBUTTON = "POSITIVE";
    private static final String EXTRA_NEGATIVEBUTTON = "NEGATIVE";
    private static final String EXTRA_NEUTRALBUTTON = "NEUTRAL";
    @Nullable private static final String TAG = AlertDialogFragment.class.getCanonicalName();
    /**
     * Optional view inserted into the alert_content_layout group of the custom layout when the
     * dialog is built. It must be set before onCreateDialog runs.
     */
    private View extraContent;

    @Nullable private String title;
    @Nullable private String positiveButton;
    @Nullable private String negativeButton;
    @Nullable private String neutralButton;

    private String dialogId;
    /**
     * Set true in show; set false in dismiss, on any button click and on cancel.
     */
    private boolean active;
    @Nullable private CharSequence message;
    private DialogListener listener;
    private int layoutId;
    private View layout;
    /**
     * Indexed like BUTTONS: negative, neutral, positive. Every button starts visible.
     */
    private final int[] buttonVisibility = new int[] { View.VISIBLE, View.VISIBLE, View.VISIBLE };
    /**
     * Maps a DialogInterface button constant to its slot in buttonVisibility. getButtonIndex looks
     * the constant up here.
     */
    private final int[] BUTTONS = new int[] { DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
    private final int alertDialogStyle = R.style.BrisariaAppTheme_AlertDialog;
    /**
     * Pixel margins in start, top, end, bottom order. They stay zero until onCreateDialog reads
     * them from the dialog theme.
     */
    private final int[] buttonMargins = new int[] { 0, 0, 0, 0};
    private final int[] buttonBarMargins = new int[] { 0, 0, 0, 0};

    private AlertDialog dialog;
    private boolean cancelOnTouchOutside = false;

    /**
     * create rejects a layout of 0, so dialogs from these factories always take the custom-layout
     * path in onCreateDialog.
     */
    public static AlertDialogFragment newInstance(String dialogId, String title,
                                                  CharSequence message, int layout, String positiveButton) {
        AlertDialogFragment f = new AlertDialogFragment();
        // Passing null as negative and no varargs gives create an empty neutral array, so no
        // neutral key is stored.
        f.create(dialogId, title, message, layout, positiveButton, null);
        return f;
    }

    public static AlertDialogFragment newInstance(String dialogId, String title,
                                                  CharSequence message, int layout, String positiveButton,
                                                  String negativeButton) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.create(dialogId, title, message, layout, positiveButton, negativeButton);
        return f;
    }

    public static AlertDialogFragment newInstance(String dialogId, String title,
                                                  CharSequence message, int layout, String positiveButton,
                                                  String negativeButton, String neutralButton) {
        AlertDialogFragment f = new AlertDialogFragment();
        // A single String fills the varargs with one element, so the neutral label is stored, even
        // when that label is null.
        f.create(dialogId, title, message, layout, positiveButton, negativeButton, neutralButton);
        return f;
    }

    /**
     * A null text leaves the view's current text as it is. LinkMovementMethod makes links in the
     * text respond to taps.
     */
    public static void setText(@Nullable TextView tv, @Nullable CharSequence text) {
        if (tv != null) {
            if (text != null) {
                tv.setText(text);
                tv.setMovementMethod(new LinkMovementMethod());
            }
        } else {
            BrisariaLogger.d(TAG, "Could not set text '" + text + "' the textview is null");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Arguments are read first so the fields match the latest create or update call, including
        // after the fragment is re-created.
        fetchArguments();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(getContext(), alertDialogStyle));
        getStyleValues();
        // Three cases. With no layout id and no inflated view, the plain title and message are
        // used. A layout id is inflated and filled. Otherwise an already set layout view is
        // reused.
        if (layoutId == 0 && layout == null) {
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
        } else if (layoutId != 0) {
            setCustomLayout(layoutId, builder);
        } else {
            setCustomLayout(layout, builder);
        }

        // The listener receives the inflated layout before the dialog object exists. On the plain
        // path it receives null.
        if (layoutCreatedListener != null) {
            layoutCreatedListener.onCreated(layout);
        }

        setButtons(builder);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Buttons exist only once the dialog is shown, so their visibility and margins are applied
        // in onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Nullable private LayoutCreatedListener layoutCreatedListener;

    public void setLayoutCreatedListener(@Nullable LayoutCreatedListener layoutCreatedListener) {
        this.layoutCreatedListener = layoutCreatedListener;
    }

    private void getStyleValues() {
        getStyleMargins(android.R.attr.buttonBarButtonStyle, buttonMargins);
        getStyleMargins(android.R.attr.buttonBarStyle, buttonBarMargins);
    }

    /**
     * Two-step lookup. First, the styleId attribute is resolved inside the dialog theme to a style
     * resource. Then the four margin attributes are read from that style into destination. Each
     * TypedArray is recycled before the variable is reused or dropped. Without a context, or with
     * no style found, destination keeps its zeros.
     */
    private void getStyleMargins(int styleId, int[] destination) {
        Context context = getContext();
        if (context != null) {
            TypedArray ta = context.obtainStyledAttributes(alertDialogStyle, new int[]{ styleId});
            // A resource id of 0 means the theme does not set this attribute.
            int buttonStyle = ta.getResourceId(0, 0);
            if (buttonStyle > 0) {
                ta.recycle();
                ta = context.obtainStyledAttributes(
                        buttonStyle,
                        new int[]{
                                android.R.attr.layout_marginStart,
                                android.R.attr.layout_marginTop,
                                android.R.attr.layout_marginEnd,
                                android.R.attr.layout_marginBottom}
                );
                if (ta != null) {
                    getDimensions(ta, destination);
                    ta.recycle();
                } else {
                    BrisariaLogger.d(TAG, "TypedArray for buttonBarButtonStyle " + buttonStyle
                            + " not found.");
                }
            } else {
                ta.recycle();
                BrisariaLogger.d(TAG, "No buttonBarButtonStyle found.");
            }
        }
    }

    private void getDimensions(TypedArray ta, int[] destination) {
        for (int i = 0; i < destination.length; i++) {
            // Slot i takes the i-th requested attribute (start, top, end, bottom), with 0 when it
            // is missing. The float is truncated, so 8.5 becomes 8.
            destination[i] = (int)ta.getDimension(i, 0);
        }
    }

    private void setCustomLayout(int layoutId, AlertDialog.Builder builder) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The inflated view is kept in the layout field so the created-listener and
            // extra-content code can see it. Without an activity nothing is inflated and the
            // builder gets no custom view.
            layout = activity.getLayoutInflater().inflate(layoutId, null);
            setCustomLayout(layout, builder);
        }
    }

    private void setCustomLayout(View view, AlertDialog.Builder builder) {
        // A null view throws IllegalArgumentException, which would surface from onCreateDialog.
        if (view == null) {
            BrisariaLogger.d(TAG, "Could not set content, view is n null");
            throw new IllegalArgumentException("View is null");
        }
        if (extraContent != null) {
            ViewGroup content = (ViewGroup) view.findViewById(R.id.alert_content_layout);
            if (content != null) {
                // The insertion index is the child count of the root layout, not of the content
                // group. For example, a root with 2 children inserts at position 2 of content.
                int childCount = ((ViewGroup) layout).getChildCount();
                content.addView(extraContent, childCount);
            } else {
                BrisariaLogger.d(TAG, "Could not add extra content, viewgroup not found.");
            }
        }
        View viewTitle = view.findViewById(R.id.alert_dialog_title);
        if (viewTitle != null) {
            setText((TextView) viewTitle, title);
        }
        View viewDescription = view.findViewById(R.id.alert_dialog_description);
        if (viewDescription != null) {
            setText((TextView) viewDescription, message);
        }
        builder.setView(view);
    }

    /**
     * A null label means that button is not added. Each added button reports to onClick.
     */
    private void setButtons(AlertDialog.Builder builder) {
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, this);
        }
    }

    protected boolean create(String dialogId, @Nullable String title,
                             @Nullable CharSequence message, int layout,
                             @Nullable String positive, @Nullable String negative,
                             @Nullable String... neutral) {
        // A null id or a layout of 0 throws before anything is stored.
        if (dialogId == null || layout == 0) {
            throw new IllegalArgumentException("dialogId or layoutId is  illegal "
                    + dialogId + ", " + layout);
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DIALOGID, dialogId);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putCharSequence(EXTRA_MESSAGE, message);
        bundle.putInt(EXTRA_LAYOUTID, layout);
        bundle.putString(EXTRA_POSITIVEBUTTON, positive);
        if (negative != null) {
            bundle.putString(EXTRA_NEGATIVEBUTTON, negative);
        }
        // Only exactly one neutral label is stored. An empty array or two or more labels leave the
        // key out.
        if (neutral != null && neutral.length == 1) {
            bundle.putString(EXTRA_NEUTRALBUTTON, neutral[0]);
        }
        // The bundle is built in every case but is thrown away while the dialog is active. The
        // false result tells callers that nothing changed.
        if (isActive()) {
            BrisariaLogger.d(TAG, "Could not set arguments, alert is active.");
            return false;
        } else {
            setArguments(bundle);
            return true;
        }
    }

    /**
     * Keys that are absent read as null, and the layout id reads as 0. dialogId keeps its earlier
     * value when the stored id is missing.
     */
    private void fetchArguments() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.title = bundle.getString(EXTRA_TITLE);
            this.message = bundle.getCharSequence(EXTRA_MESSAGE);

            String dlgID = bundle.getString(EXTRA_DIALOGID);
            if (dlgID != null) {
                dialogId = dlgID;
            }

            this.layoutId = bundle.getInt(EXTRA_LAYOUTID);

            this.positiveButton = bundle.getString(EXTRA_POSITIVEBUTTON);
            this.negativeButton = bundle.getString(EXTRA_NEGATIVEBUTTON);
            this.neutralButton = bundle.getString(EXTRA_NEUTRALBUTTON);
        }
    }

    /**
     * Sets the extracontent in this alert. The view must have a viewGroup with id
     * alert_content_layout present. Sets the view as child of the viewgroup.
     *
     * @param view The extracontent view
     */
    public void setExtraContent(View view) {
        this.extraContent = view;
    }

    /**
     * button must be one of the three DialogInterface button constants, otherwise
     * IllegalArgumentException is thrown. While the dialog is not showing, the value is only
     * stored and is applied in onShow.
     */
    public void setButtonVisibility(int button, int visibility) {
        int index = getButtonIndex(button);
        buttonVisibility[index] = visibility;
        if (dialog != null && dialog.isShowing()) {
            setButtonsVisibility();
        }
    }

    private int getButtonIndex(int button) {
        for (int index = 0; index < BUTTONS.length; index++) {
            if (BUTTONS[index] == button) {
                return index;
            }
        }
        throw new IllegalArgumentException("Invalid button " + button);
    }

    /**
     * Buttons that were never added, because their label was null, return null here and are
     * skipped.
     */
    private void setButtonsVisibility() {
        for (int index = 0; index < BUTTONS.length; index++) {
            if (dialog != null && dialog.getButton(BUTTONS[index]) != null) {
                setButtonVisibility(dialog.getButton(BUTTONS[index]), buttonVisibility[index]);
            }
        }
    }


    private void setButtonVisibility(Button button, int visibility) {
        if (button != null) {
            button.setVisibility(visibility);
        } else {
            BrisariaLogger.d(TAG, "Button is null");
        }
    }

    /**
     * Rebuilds the arguments with the current id, layout and buttons but a new title and message.
     * The change shows only the next time onCreateDialog runs, and it is refused (false) while
     * active.
     */
    public boolean updateContent(String title, String content) {
        fetchArguments();
        return create(dialogId, title, content, layoutId, positiveButton, negativeButton, neutralButton);
    }

    public boolean updateMessage(String message) {
        fetchArguments();
        return create(dialogId, title, message, layoutId, positiveButton, negativeButton, neutralButton);
    }

    @Override
    public void onClick(DialogInterface arg0, int which) {
        BrisariaLogger.d(TAG, "onClick() " + which);
        // Cleared before the listener runs, so a listener may show the dialog again with
        // checkedShow.
        active = false;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onDialogOk(dialogId, null);
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (listener != null) {
                    listener.onDialogNeutral(dialogId, null);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onDialogCancel(dialogId, null);
                }
                break;
            // Any other value of which is only logged.
            default:
                BrisariaLogger.d(TAG, "Not implemented dialog button " + which);
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BrisariaLogger.d(TAG, "onCancel()");
        if (listener != null) {
            listener.onCancel(dialogId);
        }
        active = false;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        setButtonsVisibility();
        setButtonMargins(dialogInterface);
        setButtonBarMargins(dialogInterface);
    }

    private void setButtonMargins(DialogInterface dialogInterface) {
        setButtonMargins(dialogInterface, DialogInterface.BUTTON_POSITIVE);
        setButtonMargins(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
        setButtonMargins(dialogInterface, DialogInterface.BUTTON_NEUTRAL);
    }

    private void setButtonMargins(DialogInterface dialogInterface, int whichButton) {
        Button b = ((AlertDialog) dialogInterface).getButton(whichButton);
        if (b != null) {
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                setMargins((LinearLayout.LayoutParams) lp, buttonMargins);
            } else {
                BrisariaLogger.d(TAG, "Can not set button layout parameters, not instance of LinearLayout");
            }
        }
    }

    private void setButtonBarMargins(DialogInterface dialogInterface) {
        // The button bar is taken to be the parent of the positive button. Without a positive
        // button, no bar margins are applied.
        Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            View buttonBar = (View)b.getParent();
            if (buttonBar != null) {
                ViewGroup.LayoutParams lp = buttonBar.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    setMargins((LinearLayout.LayoutParams) lp, buttonBarMargins);
                }
            }
        }
    }

    private void setMargins(LinearLayout.LayoutParams ll, int[] margins) {
        // Slots start, top, end, bottom are passed as left, top, right, bottom, so the start
        // margin becomes the left margin.
        ll.setMargins(margins[0], margins[1], margins[2], margins[3]);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void show(FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        BrisariaLogger.d(TAG, "show() " + tag);
        active = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        BrisariaLogger.d(TAG, "dismiss() " + getTag());
        active = false;
    }

    /**
     * Dismisses only while marked active, which avoids dismissing a fragment that was never shown.
     */
    public void checkedDissmiss() {
        if (active) {
            dismiss();
        }
    }

    /**
     * Shows only when not already active, so repeated calls don't stack copies of the dialog.
     */
    public void checkedShow(FragmentManager manager, @Nullable String tag) {
        if (!active) {
            show(manager, tag);
        }
    }
    public DialogListener getListener() {
        return listener;
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the custom layout view before the dialog is built, or null on the plain title and
     * message path.
     */
    public interface LayoutCreatedListener {
        void onCreated(@Nullable View view);
    }
}
