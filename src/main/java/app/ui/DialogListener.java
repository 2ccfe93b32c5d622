/*
 * Receives ChoiceDialog taps, with item as the zero-based index of the tapped button.
 */
package app.ui;

public interface DialogListener {

    void onDialogButtonClicked(ChoiceDialog dialog, int item);

}
