/*
 * A plain preference that shows one string value through a title format and a summary format.
 * currentValue is loaded from storage when the preference is attached to the hierarchy. After that
 * it changes only through setCurrentValue, which reformats the title and summary and pushes them
 * into the base class so the row redraws. Both formats start empty, so title and summary stay
 * empty until callers set the formats.
 */
package app.brisaria.android.old.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class FormattingStringPreference extends Preference {
    private static final String TAG = FormattingStringPreference.class.getName();
    private String defaultValue = "";
    /**
     * The persisted value is read once when attached to the hierarchy. Later changes show up only
     * through setCurrentValue.
     */
    private String currentValue = "";
    /**
     * Used with String.format and currentValue as the only argument. For example, "Server: %s"
     * with "abc" gives "Server: abc".
     */
    private String summaryFormat = "";
    private String titleFormat = "";

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public FormattingStringPreference(Context context) {
        super(context);
    }

    public FormattingStringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattingStringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormattingStringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The current field is passed as the fallback, so it keeps its value ("" or whatever was
        // set earlier) when nothing is stored under this key.
        currentValue = getPersistedString(currentValue);
    }

    @Override
    public CharSequence getSummary() {
        // There is no try/catch here, unlike the list variant, so a pattern that String.format
        // rejects throws from this call.
        return String.format(summaryFormat, currentValue);
    }
    @Override
    public CharSequence getTitle() {
        return String.format(titleFormat, currentValue);
    }

    public String getSummaryFormat() {
        return summaryFormat;
    }

    public void setSummaryFormat(String summaryFormat) {
        this.summaryFormat = summaryFormat;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * This changes only what is shown; nothing here writes the value to storage.
     */
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
        updateUI();
    }

    /**
     * The base setters record the new text and notify the preference of the change. That is what
     * makes the displayed row pick up the reformatted strings.
     */
    private void updateUI() {
        setSummary(getSummary());
        setTitle(getTitle());
    }
}
