/*
 * A list preference whose title and summary act as format strings filled with the label of the
 * selected entry. For example, a summary of "Units: %s" with the entry "Metric" selected shows
 * "Units: Metric". When nothing is selected, an empty string fills the placeholder.
 */
package app.brisaria.android.old.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class FormattingListPreference extends ListPreference {

    public FormattingListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FormattingListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormattingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattingListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        try {
            // A failure here returns empty text instead of throwing. Examples are a null summary,
            // where toString throws, or a pattern that String.format rejects.
            return String.format(super.getSummary().toString(), getEntry() != null ? getEntry() : "");
        } catch (Exception e) {
            return "";
        }
    }
    @Override
    public CharSequence getTitle() {
        try {
            return String.format(super.getTitle().toString(), getEntry() != null ? getEntry() : "");
        } catch (Exception e) {
            return "";
        }
    }
}
