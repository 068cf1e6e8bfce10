package app.offers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lornerel.MainActivity;

public final class InputFocusShowListener implements DialogInterface.OnShowListener {
    public final EditText input;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public InputFocusShowListener(MainActivity activity, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        boolean foreground = MainActivity.inForeground;
        MainActivity activity = this.activity;
        activity.getClass();
        EditText input = this.input;
        input.requestFocus();

        // This mode keeps the keyboard visible when the window gains focus, as a backup to the
        // request below.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the focus requested above; the keyboard is asked for implicitly.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
