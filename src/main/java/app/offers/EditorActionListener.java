/*
 * Lets Done on a rule field save the value and close the dialog. Other editor actions are ignored
 * unless the event is a hardware Enter key. The dialog is dismissed only when applyRuleEdit
 * reports success, so a rejected value keeps it open; on dismissal, EditDismissListener applies
 * the edit once more.
 */
package app.offers;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lornerel.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {

    public final String key;
    public final EditText input;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity, String key, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.key = key;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionCode, KeyEvent keyEvent) {
        boolean foreground = MainActivity.inForeground;
        final MainActivity activity = this.activity;

        // Done is the action set on the field; a hardware Enter key also counts.
        if (actionCode != EditorInfo.IME_ACTION_DONE) {
            activity.getClass();
            // A soft keyboard action can pass a null event, which is ignored here unless the
            // action was Done.
            if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
        }
        if (activity.applyRuleEdit(key, input)) {
            dialog.dismiss();
        }
        // Returns true even when the value was rejected, so the key press counts as handled and is
        // not processed further.
        return true;
    }
}
