/*
 * Builds a dialog for one numeric rule of the active strategy when its row is tapped. It is
 * refused while capture runs; otherwise it lays out a title with a close button, a number field
 * prefilled from the strategy, and a hint. The field becomes the only entry in activity.ruleInputs
 * and the dialog is stored in activity.dialog. Saving is left to the listeners attached here:
 * EditDismissListener on dismissal, EditorActionListener on Done, and InputFocusShowListener to
 * raise the keyboard once the dialog is shown.
 */
package app.offers;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

import ui.LayoutFactory;
import ui.ViewFactory;

/**
 * Opens a dialog for editing one rule of the active strategy; the value is saved when the dialog closes.
 */
public final class EditStrategyClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final String title;
    public final String key;
    public final String hint;
    public final TextView summary;
    public final LinearLayout row;

    public EditStrategyClickListener(MainActivity activity, String title, String key, String hint, TextView summary, LinearLayout row) {
        this.activity = activity;
        this.title = title;
        this.key = key;
        this.hint = hint;
        this.summary = summary;
        this.row = row;
    }

    @Override
    public final void onClick(View view) {
        final MainActivity tmp = this.activity;
        final String title = this.title;
        final String key = this.key;
        String hint = this.hint;
        final TextView summary = this.summary;
        LinearLayout row = this.row;
        boolean foreground = MainActivity.inForeground;
        tmp.getClass();
        // Strategy edits are refused while capture runs, matching the checks in
        // RuleModeSelectListener and AccountSwitcher.
        if (CaptureService.running) {
            Toast.makeText(tmp, "Stop monitoring before editing your strategy.", Toast.LENGTH_LONG).show();
            return;
        }
        // 24dp horizontal and 16dp vertical padding, converted to pixels for the screen density.
        final LinearLayout layout = LayoutFactory.createColumn(tmp);
        layout.setPadding(LayoutFactory.dp(tmp, 24.0f), LayoutFactory.dp(tmp, 16.0f), LayoutFactory.dp(tmp,
                24.0f), LayoutFactory.dp(tmp, 16.0f));
        ViewGroup header = LayoutFactory.createRow(tmp);
        TextView titleView = ViewFactory.createTextView(tmp, title, 18.0f, -13354966, true);
        header.addView(titleView, LayoutFactory.defaultParams());
        ImageButton close = new ImageButton(tmp);
        close.setId(2131230913);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The description promises saving on close, which holds because saving runs in the dismiss
        // listener.
        close.setContentDescription("Close and save");
        close.setBackgroundColor(Color.TRANSPARENT);
        header.addView(close, new LinearLayout.LayoutParams(LayoutFactory.dp(tmp, 48.0f), LayoutFactory.dp(tmp,
                48.0f)));
        layout.addView(header);
        LayoutFactory.addSpacer(layout, 12);
        // Prefilled with the stored value; number input with the decimal flag accepts digits and a
        // decimal point but no minus sign.
        EditText inputField = ViewFactory.createEditText(tmp, MainActivity.getRuleValue(tmp.activeStrategy.passengerRules, key), hint, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputField.setId(2131230915);
        inputField.setContentDescription(title);
        // Select-all on focus lets the first keystroke replace the old value.
        inputField.setSelectAllOnFocus(true);
        // Done is the action EditorActionListener checks for.
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        layout.addView(inputField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutFactory.addSpacer(layout, 8);
        TextView help = ViewFactory.createTextView(tmp, "Close to save automatically.", 12.0f, -9933987, false);
        layout.addView(help);
        // Cleared first so only this dialog's field is tracked.
        tmp.ruleInputs.clear();
        tmp.ruleInputs.put(key, inputField);
        // Captured now so the dismiss listener can tell whether the active strategy changed while
        // the dialog was open.
        final String profileId = tmp.activeStrategy.profileId;
        tmp.dialog = new AlertDialog.Builder(tmp).setView(layout).create();

        AlertDialog d = tmp.dialog;
        // An outside touch dismisses the dialog, which also runs the save.
        d.setCanceledOnTouchOutside(true);

        // Every listener gets the same dialog instance, so dismissal and the activity.dialog
        // bookkeeping refer to this dialog.
        d.setOnDismissListener(new EditDismissListener(tmp, profileId, key, inputField, summary, row, title, d));
        close.setOnClickListener(new AuthSubmitListener(1, d));
        inputField.setOnEditorActionListener(new EditorActionListener(tmp, key, inputField, d));

        // Set before show() so focus and the keyboard request happen on the first display.
        d.setOnShowListener(new InputFocusShowListener(tmp, inputField, d));
        d.show();
    }
}
