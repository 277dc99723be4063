/*
 * Contract for fragments that receive back-button presses and report a boolean result.
 */
package app.brisaria.android.old.tabs;

public interface BrisariaFragment {
    boolean onBackPressed();
}
