/*
 * Saves a rule edit when its dialog is dismissed, whether by the close button, an outside touch or
 * the Done action. The value is applied only if the active strategy is still the one open when the
 * dialog was built, and the summary label and row description are then refreshed. Afterwards the
 * input is detached from activity.ruleInputs, and activity.dialog is cleared if it still refers to
 * this dialog.
 */
package app.offers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.MainActivity;

public final class EditDismissListener implements DialogInterface.OnDismissListener {
    public final String owner;
    public final String key;
    public final EditText input;
    public final TextView label;
    public final LinearLayout row;
    public final String title;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public EditDismissListener(MainActivity activity, String owner, String key, EditText input, TextView label, LinearLayout row, String title, AlertDialog dialog) {
        this.activity = activity;
        this.owner = owner;
        this.key = key;
        this.input = input;
        this.label = label;
        this.row = row;
        this.title = title;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        MarketProfile selected = activity.activeStrategy;
        final String key = this.key;
        final EditText input = this.input;

        // owner was captured when the dialog was built; if the user switched strategies meanwhile,
        // the typed value is discarded instead of being written into the other strategy.
        if (selected != null && selected.profileId.equals(this.owner)) {
            activity.applyRuleEdit(key, input);
            // Reread after applyRuleEdit so the label shows the stored value rather than the raw
            // text.
            selected = activity.activeStrategy;
            String value = MainActivity.getRuleValue(selected.passengerRules, key);
            final TextView label = this.label;
            LinearLayout row = this.row;
            String title = this.title;
            label.setText(value);
            // Example: title "Min hourly" with stored value "25" gives "Min hourly, 25, tap to
            // change" for screen readers.
            row.setContentDescription(title + ", " + label.getText() + ", tap to change");
        }
        // The two-argument remove drops the entry only if key still maps to this input, so a newer
        // field for the same key is kept.
        activity.ruleInputs.remove(key, input);

        // Identity check, so dismissing an older dialog never clears a newer one.
        if (activity.dialog == this.dialog) {
            activity.dialog = null;
        }
    }
}
